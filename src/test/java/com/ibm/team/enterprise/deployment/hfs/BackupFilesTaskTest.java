/*
 * Tests BackupFilesTask on a fixture work directory holding HFS targets, a container map, a deploy
 * manifest and a delta that already has a PDS entry. The workDir and assertDeltaDeployed helpers
 * are also used by the delta-only test. The tests cover a run through an Ant build file, a direct
 * run with the old mapping format, and a failure when the map lacks the manifest's directories.
 */
package com.ibm.team.enterprise.deployment.hfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.urbancode.zos.xml.utils.rollback.RollbackContainer;
import com.ibm.urbancode.zos.xml.utils.rollback.RollbackManifest;
import com.ibm.urbancode.zos.xml.utils.rollback.RollbackResource;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupFilesTaskTest {

    /**
     * Targets u/bin holding run.sh and u/lib holding a.so; u/gone does not exist. The old format
     * maps every directory to u, the new one to u/name.
     */
    static String workDir(Path dir, boolean old) throws Exception {
        // Only bin and lib exist on disk. gone is mapped but never created, so its container is
        // reported missing.
        Files.createDirectories(dir.resolve("u/bin"));
        Files.createDirectories(dir.resolve("u/lib"));
        Files.writeString(dir.resolve("u/bin/run.sh"), "echo old");
        Files.writeString(dir.resolve("u/lib/a.so"), "a");
        StringBuilder map = new StringBuilder("<containerMap>");
        for (String name : new String[] {"bin", "lib", "gone"}) {
            // In the new format, /bin maps to <dir>/u/bin. In the old format, all three sources
            // map to <dir>/u, yet the same archive entries are expected.
            map.append("<container source=\"/").append(name).append("\"><target>").append(dir.resolve("u"))
               .append(old ? "" : "/" + name).append("</target></container>");
        }
        Files.writeString(dir.resolve("containerMapperHFS.xml"), map + "</containerMap>");
        // bin holds run.sh, which exists, and new.sh, which does not. lib and gone are deleted
        // containers, and APP.LOAD is a PDS.
        Files.writeString(dir.resolve("packageManifest_deploy.xml"), "<manifest version=\"1.0.3\" type=\"FULL\">"
                + "<container name=\"APP.LOAD\" type=\"PDS\"><resource name=\"P1\"/></container>"
                + "<container name=\"bin\" type=\"DIRECTORY\" deployType=\"SCRIPT\"><resource name=\"run.sh\"/>"
                + "<resource name=\"new.sh\"/></container><container name=\"lib\" type=\"DIRECTORY\" deleted=\"true\">"
                + "<resource name=\"a.so\"/><resource name=\"b.so\"/></container>"
                + "<container name=\"gone\" type=\"DIRECTORY\" deleted=\"true\"><resource name=\"x\"/></container></manifest>");
        // The delta already holds a created PDS container, and assertDeltaDeployed expects it to
        // be kept, ahead of the HFS entries.
        Files.writeString(dir.resolve("deltaDeployed.xml"), "<deltaDeployed version=\"1.0.3\"><created>"
                + "<container name=\"APP.LOAD\" type=\"PDS\"><resource name=\"P1\" type=\"member\" missing=\"true\"/>"
                + "</container></created><updated/><deleted/></deltaDeployed>");
        return dir.toString();
    }

    static void assertDeltaDeployed(String workDir) throws Exception {
        var delta = RollbackManifest.from(workDir + "/deltaDeployed.xml");
        // Created holds the earlier PDS entry plus bin with new.sh, the file not on disk. Updated
        // holds bin with run.sh, which does exist.
        assertEquals("[APP.LOAD PDS false [P1 true], bin DIRECTORY false [new.sh true]]", describe(delta.getCreatedContainers()));
        assertEquals("[bin DIRECTORY false [run.sh false]]", describe(delta.getUpdatedContainers()));
        // a.so exists and b.so does not. gone and its x are missing because the directory is
        // absent.
        assertEquals("[lib DIRECTORY false [a.so false, b.so true], gone DIRECTORY true [x true]]",
                describe(delta.getDeletedContainers()));
    }

    private static String describe(List<RollbackContainer> containers) {
        return containers.stream().map(c -> c.getName() + " " + c.getType() + " " + c.isMissing() + " "
                + c.getResources().stream().map(r -> r.getName() + " " + r.isMissing()).collect(Collectors.toList()))
                .collect(Collectors.toList()).toString();
    }

    private static List<String> backupEntries(String workDir) throws Exception {
        List<String> names = new ArrayList<>();
        // The archive is named backup.zip but is read as a tar stream, in entry order.
        try (TarInputStream tar = new TarInputStream(new FileInputStream(workDir + "/backup.zip"))) {
            for (TarEntry entry = tar.getNextEntry(); entry != null; entry = tar.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    @Test
    void backsUpReplacedAndDeletedFilesFromAnAntBuild(@TempDir Path dir) throws Exception {
        String workDir = workDir(dir, false);
        // The task is declared as backupHFSFiles and set through the versionWorkDir and
        // oldVersionIdentifier attributes, so its Ant wiring is exercised too.
        Path buildFile = Files.writeString(dir.resolve("build.xml"), "<project default=\"backup\"><target name=\"backup\">"
                + "<taskdef name=\"backupHFSFiles\" classname=\"com.ibm.team.enterprise.deployment.hfs.BackupFilesTask\"/>"
                + "<backupHFSFiles versionWorkDir=\"" + workDir + "\" oldVersionIdentifier=\"false\"/></target></project>");
        Project project = new Project();
        project.init();
        ProjectHelper.configureProject(project, buildFile.toFile());
        project.executeTarget("backup");

        assertDeltaDeployed(workDir);
        // Only existing files that are replaced or deleted are archived, under HFS/ plus the
        // container name. new.sh, b.so and x are not archived.
        assertEquals(List.of("HFS/bin/run.sh", "HFS/lib/a.so"), backupEntries(workDir));
    }

    @Test
    void backsUpOldFormatTargetsAndFailsOnAMissingMapping(@TempDir Path dir) throws Exception {
        String workDir = workDir(dir, true);
        BackupFilesTask.executeTask(true, workDir);
        assertEquals(List.of("HFS/bin/run.sh", "HFS/lib/a.so"), backupEntries(workDir));

        // An empty container map leaves the manifest's directories without targets, and the task
        // then fails with a BuildException.
        Files.writeString(dir.resolve("containerMapperHFS.xml"), "<containerMap/>");
        assertThrows(BuildException.class, () -> BackupFilesTask.executeTask(true, workDir));
    }
}
