/*
 * Records which files in directory containers a deployment will create, update or delete, and
 * backs up the files it would overwrite or remove so they can be restored. The static entry points
 * build a throwaway Ant project, register this class as a task and run it with a working directory
 * and a path-mode flag. execute reads the package manifest and container map from that directory
 * and merges any earlier deltaDeployed.xml. It then sorts every resource by whether its file
 * already exists under the mapped target directory and archives the existing ones. Last, it
 * rewrites deltaDeployed.xml from the merged manifest, and a per-thread flag lets callers produce
 * that XML without archiving anything.
 */
package com.ibm.team.enterprise.deployment.hfs;

import com.ibm.team.enterprise.automation.hfs.HFSUtil;
import com.ibm.team.enterprise.deployment.common.DeltaManifest;
import com.ibm.urbancode.zos.common.util.FileHelper;
import com.ibm.urbancode.zos.xml.utils.common.ContainerType;
import com.ibm.urbancode.zos.xml.utils.deploy.Container;
import com.ibm.urbancode.zos.xml.utils.deploy.ContainerMap;
import com.ibm.urbancode.zos.xml.utils.deploy.PackageManifest;
import com.ibm.urbancode.zos.xml.utils.deploy.Resource;
import com.ibm.urbancode.zos.xml.utils.rollback.RollbackContainer;
import com.ibm.urbancode.zos.xml.utils.rollback.RollbackManifest;
import com.ibm.urbancode.zos.xml.utils.rollback.RollbackResource;
import com.torrotix.air.plugin.command.version.deployment.DeltaDeployedXml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.xml.stream.XMLStreamException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Echo;
import org.apache.tools.ant.taskdefs.Taskdef;
import org.apache.tools.ant.types.FileSet;

public class BackupFilesTask extends Task
{
    /**
     * Name of the temporary include list in the working directory; each container reuses it,
     * truncating it first and deleting it after archiving.
     */
    private static final String TEMP_INCLUDES_FILE = "deltaDeployed.asHFSFileSet";
    /**
     * Prefix handed to the archiver together with the container's source name, so on a system
     * using / the prefix for container bin is HFS/bin.
     */
    private static final String HFS_DIR = "HFS";

    private String versionWorkDir;
    /**
     * When true, the container's source name is appended to the mapped target path; see
     * getTargetDirPath.
     */
    private boolean oldVersionIdentifier;
    /**
     * Collects created, updated and deleted rollback containers during one execute run, starting
     * with any entries read from an existing deltaDeployed.xml; each new task instance starts
     * empty.
     */
    private final DeltaManifest deltaManifest = new DeltaManifest();
    /**
     * Static but per thread, so runs on other threads are unaffected; the initial false means
     * backups are written.
     */
    private static final ThreadLocal<Boolean> skipBackup = ThreadLocal.withInitial(() -> false);

    /**
     * Sets the flag for this thread while running, so the task builds deltaDeployed.xml but
     * archives nothing. The flag is cleared afterwards, so later runs back up again.
     */
    public static void generateDeltaDeployedXmlFile(boolean oldVersionIdentifier, String componentVersionWorkingDir)
    {
        skipBackup.set(true);
        try
        {
            executeTask(oldVersionIdentifier, componentVersionWorkingDir);
        }
        finally
        {
            // Runs in finally so the flag is cleared even when the task fails with a
            // BuildException; after remove(), get() returns the initial false again.
            skipBackup.remove();
        }
    }

    public static void executeTask(boolean oldVersionIdentifier, String componentVersionWorkingDir)
    {
        // Each call creates and initialises a new Ant project, so no task instance or manifest
        // carries over between calls.
        Project ant = new Project();
        ant.init();
        // Registering the class under backupHFSFiles lets createTask return an instance bound to
        // this project, which getProject() later needs for the FileSet and the archive.
        Taskdef taskdef = (Taskdef)ant.createTask("taskdef");
        taskdef.setName("backupHFSFiles");
        taskdef.setClassname("com.ibm.team.enterprise.deployment.hfs.BackupFilesTask");
        taskdef.execute();
        BackupFilesTask backupFilesTask = (BackupFilesTask)ant.createTask("backupHFSFiles");
        backupFilesTask.setOldVersionIdentifier(oldVersionIdentifier);
        backupFilesTask.setVersionWorkDir(componentVersionWorkingDir);
        // Runs on the calling thread, so a skipBackup value set by the caller is seen inside the
        // task.
        backupFilesTask.execute();
    }

    @Override
    public void execute() throws BuildException
    {
        try
        {
            // The same path is read here when present and overwritten at the end, so entries from
            // a previous run are kept alongside the new ones.
            String deltaDeployedXmlFilePath = versionWorkDir + File.separator + "deltaDeployed.xml";
            if (FileHelper.isFileExist(deltaDeployedXmlFilePath))
            {
                addMvsContainers(deltaDeployedXmlFilePath);
            }

            // Both XML files must be readable in the working directory; a parse or I/O failure is
            // caught below and rethrown as BuildException.
            final ContainerMap containerMap = ContainerMap.from(versionWorkDir + File.separator + "containerMapperHFS.xml");
            final String manifestFilePath = versionWorkDir + File.separator + "packageManifest_deploy.xml";
            final PackageManifest packageManifest = PackageManifest.from(manifestFilePath);
            deltaManifest.setVersion(packageManifest.getVersion());
            // Only directory containers are processed; the others are left out here.
            final List<Container> deployPackageContainers = getHfsContainers(packageManifest.getAddedContainers());
            final List<Container> deletedPackageContainers = getHfsContainers(packageManifest.getDeletedContainers());

            for (Container deployPackageContainer : deployPackageContainers)
            {
                final String targetDirPath = getTargetDirPath(containerMap, deployPackageContainer.getSourceName());
                // Created and updated lists split the same resources by one file-existence check,
                // so each resource lands in just one of them; only updated files, which exist and
                // will be overwritten, are backed up.
                final Optional<RollbackContainer> createdRollbackContainer = getCreatedRollbackContainer(deployPackageContainer, targetDirPath);
                createdRollbackContainer.ifPresent(deltaManifest::addCreatedContainer);

                final Optional<RollbackContainer> updatedRollbackContainer = getUpdatedRollbackContainer(deployPackageContainer, targetDirPath);
                if (updatedRollbackContainer.isPresent())
                {
                    deltaManifest.addUpdatedContainer(updatedRollbackContainer.get());
                    List<String> backupFiles = getBackupFilesFromUpdatedContainer(updatedRollbackContainer.get());
                    addBackupFilesToArchive(backupFiles, targetDirPath, deployPackageContainer.getSourceName());
                }
            }

            // Deleted containers are always recorded, but archiving runs only when some listed
            // file still exists.
            for (Container deletedPackageContainer : deletedPackageContainers)
            {
                final String targetDirPath = getTargetDirPath(containerMap, deletedPackageContainer.getSourceName());
                final RollbackContainer deletedRollbackContainer = getDeletedRollbackContainer(deletedPackageContainer, targetDirPath);
                deltaManifest.addDeletedContainer(deletedRollbackContainer);

                final List<String> backupFiles = getBackupFilesFromDeletedContainer(deletedRollbackContainer);
                if (!backupFiles.isEmpty())
                {
                    addBackupFilesToArchive(backupFiles, targetDirPath, deletedPackageContainer.getSourceName());
                }
            }

            // Written only after both loops finish, so an exception in either loop leaves any
            // earlier deltaDeployed.xml as it was.
            final String deltaDeployedXml = DeltaDeployedXml.from(deltaManifest);
            FileHelper.writeStringToFile(deltaDeployedXml, deltaDeployedXmlFilePath);
        }
        catch (Exception e)
        {
            // Any exception, including the RuntimeException from a failed delete, is printed and
            // wrapped in BuildException so Ant reports the run as failed.
            e.printStackTrace();
            throw new BuildException(e);
        }
    }

    /**
     * Copies all three container lists of an existing rollback manifest into deltaManifest before
     * any new entries are added.
     */
    private void addMvsContainers(String deltaDeployedXmlFilePath) throws XMLStreamException, IOException
    {
        final RollbackManifest rollbackManifest = RollbackManifest.from(deltaDeployedXmlFilePath);
        deltaManifest.addAllCreatedContainers(rollbackManifest.getCreatedContainers());
        deltaManifest.addAllUpdatedContainers(rollbackManifest.getUpdatedContainers());
        deltaManifest.addAllDeletedContainers(rollbackManifest.getDeletedContainers());
    }

    /**
     * Only resources whose files are absent count as created; with none, the container is left
     * out. It is flagged missing when its target directory does not exist yet.
     */
    private Optional<RollbackContainer> getCreatedRollbackContainer(Container deployPackageContainer, String targetDirPath)
    {
        final List<RollbackResource> createdResources = getCreatedRollbackResources(deployPackageContainer.getResources(), targetDirPath);
        if (createdResources.isEmpty())
        {
            return Optional.empty();
        }
        final RollbackContainer rollbackContainer = new RollbackContainer(deployPackageContainer.getSourceName(), ContainerType.DIRECTORY);
        if (FileHelper.isDirectoryNotExist(targetDirPath))
        {
            rollbackContainer.setMissing();
        }
        rollbackContainer.addResources(createdResources);
        if (deployPackageContainer.getDeployType() != null)
        {
            rollbackContainer.setDeployType(deployPackageContainer.getDeployType());
        }
        return Optional.of(rollbackContainer);
    }

    /**
     * No directory check is needed here: when the target directory is absent every file is
     * missing, the updated list is empty and Optional.empty is returned.
     */
    private Optional<RollbackContainer> getUpdatedRollbackContainer(Container deployPackageContainer, String targetDirPath)
    {
        final List<RollbackResource> updatedResources = getUpdatedRollbackResources(deployPackageContainer.getResources(), targetDirPath);
        if (updatedResources.isEmpty())
        {
            return Optional.empty();
        }
        final RollbackContainer rollbackContainer = new RollbackContainer(deployPackageContainer.getSourceName(), ContainerType.DIRECTORY);
        rollbackContainer.addResources(updatedResources);
        if (deployPackageContainer.getDeployType() != null)
        {
            rollbackContainer.setDeployType(deployPackageContainer.getDeployType());
        }
        return Optional.of(rollbackContainer);
    }

    /**
     * Unlike the created and updated cases, every resource is kept, each flagged missing when its
     * file is absent, so the manifest lists the whole deletion.
     */
    private RollbackContainer getDeletedRollbackContainer(Container container, String targetDirPath)
    {
        final RollbackContainer rollbackContainer = new RollbackContainer(container.getSourceName(), ContainerType.DIRECTORY);
        if (FileHelper.isDirectoryNotExist(targetDirPath))
        {
            rollbackContainer.setMissing();
        }
        if (container.getDeployType() != null)
        {
            rollbackContainer.setDeployType(container.getDeployType());
        }
        final List<RollbackResource> deletedResources = getDeletedRollbackResources(container.getResources(), targetDirPath);
        rollbackContainer.addResources(deletedResources);
        return rollbackContainer;
    }

    /**
     * Every resource of an updated container exists on disk by construction, so every name is
     * backed up.
     */
    private List<String> getBackupFilesFromUpdatedContainer(RollbackContainer updatedContainer)
    {
        return updatedContainer.getResources()
                               .stream()
                               .map(RollbackResource::getName)
                               .collect(Collectors.toList());
    }

    /**
     * A missing directory yields an empty list, which execute uses to skip archiving; otherwise
     * only files still present are returned.
     */
    private List<String> getBackupFilesFromDeletedContainer(RollbackContainer rollbackContainer)
    {
        if (rollbackContainer.isMissing())
        {
            return new ArrayList<>();
        }
        else
        {
            return rollbackContainer.getResources()
                                    .stream()
                                    .filter(rollbackResource -> !rollbackResource.isMissing())
                                    .map(RollbackResource::getName)
                                    .collect(Collectors.toList());
        }
    }

    private List<Container> getHfsContainers(List<Container> containers)
    {
        return containers.stream()
                         .filter(Container::isDirectory)
                         .collect(Collectors.toList());
    }

    private List<RollbackResource> getCreatedRollbackResources(Collection<Resource> packageContainerResources,
                                                               String targetDirPath)
    {
        return packageContainerResources.stream()
                                        .map(resource -> createRollbackResource(targetDirPath, resource))
                                        .filter(RollbackResource::isMissing)
                                        .collect(Collectors.toList());
    }

    private List<RollbackResource> getUpdatedRollbackResources(Collection<Resource> packageContainerResources,
                                                               String targetDirPath)
    {
        return packageContainerResources.stream()
                                        .map(resource -> createRollbackResource(targetDirPath, resource))
                                        .filter(rollbackResource -> !rollbackResource.isMissing())
                                        .collect(Collectors.toList());
    }

    private List<RollbackResource> getDeletedRollbackResources(Collection<Resource> packageContainerResources,
                                                               String targetDirPath)
    {
        return packageContainerResources.stream()
                                        .map(resource -> createRollbackResource(targetDirPath, resource))
                                        .collect(Collectors.toList());
    }

    /**
     * Tests targetDirPath joined with the resource name, e.g. /u/app/bin and prog give
     * /u/app/bin/prog. The type is always file, and the deploy type is copied only when set.
     */
    private RollbackResource createRollbackResource(String targetDirPath, Resource resource)
    {
        final RollbackResource rollbackResource = new RollbackResource(resource.getName(), "file");
        final String resourceFilePath = targetDirPath + File.separator + resource.getName();
        if (FileHelper.isFileNotExist(resourceFilePath))
        {
            rollbackResource.setMissing();
        }
        if (resource.getResourceDeployType() != null)
        {
            rollbackResource.setDeployType(resource.getResourceDeployType());
        }
        return rollbackResource;
    }

    /**
     * Example with source bin mapped to /u/app: the map is looked up with key /bin, only its first
     * target is used, and the result is /u/app/bin when oldVersionIdentifier is true or /u/app
     * when false. Canonicalising resolves links and dot segments and can throw IOException.
     */
    private String getTargetDirPath(ContainerMap containerMap, String sourceContainerName) throws IOException
    {
        final String containerName = File.separator + sourceContainerName;
        final File targetOutputsDir = new File(containerMap.getTargets(containerName).get(0));
        return oldVersionIdentifier? targetOutputsDir.getCanonicalPath() + containerName : targetOutputsDir.getCanonicalPath();
    }

    private void addBackupFilesToArchive(List<String> backupFiles, String targetDirPath, String sourceContainerName) throws IOException
    {
        // With the per-thread flag set, nothing is written: no include file, no log lines and no
        // archive.
        if(skipBackup.get())
        {
            return;
        }

        // Each call rewrites this shared file, so containers must be archived one at a time.
        final File includesFile = new File(versionWorkDir + File.separator + TEMP_INCLUDES_FILE);
        writeFilesToBackupInIncludesFile(backupFiles, includesFile);
        // Ant reads each line of the include file as a pattern relative to targetDirPath, so only
        // listed names under that directory are selected.
        final FileSet fileSet = createFileSet(targetDirPath, includesFile);
        printFilesLog(targetDirPath, fileSet);
        final File backupZipFile = new File(versionWorkDir, "backup.zip");

        // Add the listed files to the backup archive under the HFS directory of the container
        HFSUtil.createTar(Collections.singletonList(fileSet), backupZipFile, HFS_DIR + File.separator + sourceContainerName, getProject());

        // Remove the temporary includes file
        if (includesFile.exists() && !includesFile.delete())
        {
            // A leftover include file aborts the run; execute wraps this exception in
            // BuildException.
            throw new RuntimeException("Failed to delete temporary includes File " + includesFile.getCanonicalPath());
        }
    }

    private void writeFilesToBackupInIncludesFile(List<String> backupFiles, File includesFile) throws IOException
    {
        // With no open options the file is created or truncated, so names from a previous
        // container do not linger; closing the writer flushes it before the FileSet reads it.
        try (final OutputStream os = Files.newOutputStream(includesFile.toPath());
             final OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8);
             final PrintWriter includesFileWriter = new PrintWriter(new BufferedWriter(osw)))
        {
            for (String backupFile : backupFiles)
            {
                includesFileWriter.println(backupFile);
            }
        }
    }

    private FileSet createFileSet(String targetDirPath, File includesFile)
    {
        final FileSet fileSet = new FileSet();
        // The FileSet needs a project to resolve its directory and read the include file.
        fileSet.setProject(getProject());
        fileSet.setDir(new File(targetDirPath));
        fileSet.setIncludesfile(includesFile);
        return fileSet;
    }

    private void printFilesLog(String targetDirPath, final FileSet fileSet)
    {
        printLine("\tAdding following files from " + targetDirPath + " to backup");
        // Streaming the FileSet scans the directory, so the log shows only files actually matched,
        // not every requested name.
        fileSet.stream()
               .forEach(resource -> printLine("\t\t" + resource.getName()));
    }

    private void printLine(String s)
    {
        Echo echo = new Echo();
        echo.setMessage(s);
        echo.execute();
    }

    /**
     * @param versionWorkDir the versionWorkDir to set
     */
    public void setVersionWorkDir(String versionWorkDir)
    {
        // Every path in execute is joined to this value, so it must be set before execute; a null
        // value would yield paths starting with null.
        this.versionWorkDir = versionWorkDir;
    }

    /**
     * @param oldVersionIdentifier the oldVersionIdentifier to set
     */
    public void setOldVersionIdentifier(boolean oldVersionIdentifier)
    {
        this.oldVersionIdentifier = oldVersionIdentifier;
    }
}
