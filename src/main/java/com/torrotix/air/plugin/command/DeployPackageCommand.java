/*
 * Runs the deploy-package step from start to end. It loads and validates the step's input
 * properties, downloads the version into base/component/version, and re-encodes its package
 * manifest as UTF-8. It then writes container map XML for the PDS containers and, only when the
 * manifest has directories, for the HFS ones. The old-format or new-format deployer runs next,
 * chosen by the manifest. After that the HFS delta is recorded, with or without a backup archive,
 * and the inventory payload is posted last. Each stage reads files that earlier stages wrote under
 * the work directory, so the order of the calls matters.
 */
package com.torrotix.air.plugin.command;

import static com.ibm.urbancode.zos.common.util.DeploymentConstants.CONTAINER_MAPPER_FILE_NAME;
import static com.ibm.urbancode.zos.common.util.DeploymentConstants.CONTAINER_MAPPER_HFS_FILE_NAME;
import static com.ibm.urbancode.zos.common.util.DeploymentConstants.PACKAGE_MANIFEST_FILE_DEPLOY_NAME;
import static com.ibm.urbancode.zos.common.util.DeploymentConstants.PACKAGE_MANIFEST_FILE_NAME;

import com.ibm.jzos.ZUtil;
import com.ibm.team.enterprise.deployment.hfs.BackupFilesTask;
import com.ibm.urbancode.zos.common.util.FileHelper;
import com.ibm.urbancode.zos.xml.utils.deploy.Container;
import com.ibm.urbancode.zos.xml.utils.deploy.ContainerMap;
import com.ibm.urbancode.zos.xml.utils.deploy.PackageManifest;
import com.ibm.urbancode.zos.zinventory.ZInventoryHttpService;
import com.ibm.urbancode.zos.zinventory.ZInventoryRequestGenerator;
import com.torrotix.air.plugin.command.version.creation.VersionDownloader;
import com.torrotix.air.plugin.command.version.deployment.NewPackageFormatDeployer;
import com.torrotix.air.plugin.command.version.deployment.OldPackageFormatDeployer;
import com.torrotix.air.plugin.command.version.mappings.DatasetMapper;
import com.torrotix.air.plugin.command.version.mappings.DatasetMappingResolver;
import com.torrotix.air.plugin.command.version.mappings.HfsMapper;
import com.torrotix.air.plugin.command.version.mappings.HfsMappingResolver;
import com.torrotix.air.plugin.inputs.DeployPackageInputs;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * The deploy package step, as the agent starts it: args[0] is the step's input properties file.
 */
public class DeployPackageCommand {

    /**
     * Any exception, including an ArrayIndexOutOfBoundsException when no argument is given, prints
     * only its message to standard error and ends the process with status 1.
     */
    public static void main(String[] args) {
        try {
            deploy(args[0]);
        } catch (Exception e) {
            System.err.println("Deployment failed: " + e.getMessage());
            System.exit(1);
        }
    }

    static void deploy(String inputPropertiesFile) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get(inputPropertiesFile))) {
            properties.load(in);
        }
        DeployPackageInputs inputs = DeployPackageInputs.getValidatedInputs(properties);
        // The base path is read raw from the properties and trimmed, then joined with the
        // component and version names. Files.createDirectories does not fail on an existing
        // folder, so a redeploy of the same version reuses it.
        String workDir = Files.createDirectories(Paths.get(properties.getProperty(DeployPackageInputs.DEPLOY_BASE_PATH).trim(),
                inputs.getComponentName(), inputs.getVersionName())).toString();
        VersionDownloader.downloadVersion(inputs.getComponentName(), inputs.getVersionName(), workDir);

        // The download is in the platform's charset; the deployment reads its manifest in UTF-8.
        String manifest = Files.readString(Paths.get(workDir, PACKAGE_MANIFEST_FILE_NAME),
                Charset.forName(ZUtil.getDefaultPlatformEncoding()));
        // The UTF-8 copy goes under the deploy name and the downloaded manifest stays untouched.
        // PackageManifest.from and the old-format deployer both read this copy.
        String manifestDeployFilePath = workDir + File.separator + PACKAGE_MANIFEST_FILE_DEPLOY_NAME;
        Files.writeString(Paths.get(manifestDeployFilePath), manifest, StandardCharsets.UTF_8);
        PackageManifest packageManifest = PackageManifest.from(manifestDeployFilePath);

        // Only dataset containers go to the dataset mapper, by source name. The map file is
        // written even when that list is empty, because the old-format deployer is always given
        // its path.
        List<String> datasets = packageManifest.getContainers().stream()
                .filter(Container::isDataset)
                .map(Container::getSourceName).collect(Collectors.toList());
        String containerMapperFilePath = workDir + File.separator + CONTAINER_MAPPER_FILE_NAME;
        FileHelper.writeStringToFile(ContainerMap.toXml(
                DatasetMappingResolver.resolve(new DatasetMapper(inputs.getPdsMapping()), datasets)), containerMapperFilePath);

        // Directory names get a leading separator, so bin becomes /bin, and the HFS mapping rules
        // are matched against these prefixed names.
        List<String> directories = packageManifest.getContainers().stream().filter(Container::isDirectory)
                .map(container -> File.separator + container.getSourceName()).collect(Collectors.toList());
        if (!directories.isEmpty()) {
            // HFS inputs are checked only when the package has directories, so a package with only
            // datasets deploys without an HFS mapping.
            inputs.validateHFSInputs();
            // The resolver gives one target per source. Each target is wrapped in a one-element
            // list because ContainerMap.toXml takes a list of targets per source.
            Map<String, List<String>> hfsTargets = HfsMappingResolver.resolve(new HfsMapper(inputs.getHfsMapping()), directories)
                    .entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> List.of(entry.getValue())));
            FileHelper.writeStringToFile(ContainerMap.toXml(hfsTargets), workDir + File.separator + CONTAINER_MAPPER_HFS_FILE_NAME);
        }

        if (packageManifest.isOldFormat()) {
            new OldPackageFormatDeployer(inputs.isPrintLogsEnabled(), inputs.getTempDsnPrefix(), inputs.getIspfGatewayBinPath(),
                    inputs.useDeployTime(), inputs.getDeployUserId()).deploy(manifestDeployFilePath, containerMapperFilePath, workDir);
        } else {
            new NewPackageFormatDeployer(inputs.isPrintLogsEnabled(), inputs.getTempDsnPrefix(), workDir,
                    inputs.useDeployTime(), inputs.getDeployUserId()).deploy(inputs.getIspfGatewayBinPath());
        }

        // Runs after deployment and only for packages with directories. With backup off, only the
        // delta XML is written and no archive is made.
        if (!directories.isEmpty()) {
            if (inputs.isBackupEnabled()) {
                BackupFilesTask.executeTask(inputs.isOldHfsMappingFormat(), workDir);
            } else {
                BackupFilesTask.generateDeltaDeployedXmlFile(inputs.isOldHfsMappingFormat(), workDir);
            }
        }
        // Inventory data is posted last, built from the work directory's files, so a failure here
        // is reported after the deployment has already taken place.
        ZInventoryHttpService.addDeploymentDataToZInventoryTable(
                new ZInventoryRequestGenerator(workDir).buildRequestPayload().toString());
    }
}
