/*
 * Prepares a component version in the new package format and runs the version-2 REXX deployment
 * script on it. The constructor fixes all file paths under the working directory. deploy reads
 * packageManifest_deploy.xml twice to write DeployManifestMvs.xml and datasetProperties.xml, then
 * extracts package.zip when present. It finally passes the paths and agent settings to
 * RexxExecutor as one quoted argument string. Both XML files are written before the script runs,
 * so they are on disk when it starts.
 */
package com.torrotix.air.plugin.command.version.deployment;

import com.ibm.urbancode.zos.common.util.AgentInstalledProperties;
import com.ibm.urbancode.zos.common.util.FileHelper;
import com.ibm.urbancode.zos.common.util.PluginFilesHelper;
import com.ibm.urbancode.zos.dataset.util.TempDsnNameHelper;
import com.ibm.urbancode.zos.rexx.RexxExecutor;
import com.torrotix.air.plugin.command.version.common.TarUtil;

import java.io.File;
import java.io.IOException;

import javax.xml.stream.XMLStreamException;

public class NewPackageFormatDeployer {

    private static final String SPACE = " ";
    private static final String DOUBLE_QUOTE = "\"";

    private final boolean isTraceOn;
    private final String tempDsnPrefix;
    private final String componentVersionWorkingDir;

    /**
     * This is the input manifest both generators read, so it must already exist in the working
     * directory before deploy is called.
     */
    private final String manifestDeployFilePath;
    private final String deployManifestMvsPath;
    private final String datasetPropertiesFilePath;
    private final boolean useDeployTime;
    private final String deployUserId;

    public NewPackageFormatDeployer(boolean isTraceOn, String tempDsnPrefix,
            String componentVersionWorkingDir, Boolean useDeployTime, String deployUserId) {

        this.isTraceOn = isTraceOn;
        this.tempDsnPrefix = tempDsnPrefix;
        this.componentVersionWorkingDir = componentVersionWorkingDir;

        // All derived paths are fixed at construction, so an instance always writes and reads
        // within one working directory.
        manifestDeployFilePath = componentVersionWorkingDir + File.separator
            + "packageManifest_deploy.xml";

        deployManifestMvsPath = componentVersionWorkingDir + File.separator
            + "DeployManifestMvs.xml";

        datasetPropertiesFilePath = componentVersionWorkingDir + File.separator
            + "datasetProperties.xml";

        // A null useDeployTime throws NullPointerException here when it is unboxed.
        this.useDeployTime = useDeployTime;
        this.deployUserId = deployUserId;
    }

    public void deploy(String ispfGatewayBinPath) throws Exception {

        // generate XML files
        createDeployManifestMvsXmlFile();

        createDatasetPropertiesXmlFile();
        // unarchive package file
        String packageZipFilePath = componentVersionWorkingDir + File.separator
            + "package.zip";

        // A missing package.zip is skipped silently, and the script still runs with only the
        // generated XML files.
        if (FileHelper.isFileExist(packageZipFilePath)) {
            TarUtil.untar(componentVersionWorkingDir, packageZipFilePath);
        }
        // execute deployment
        RexxExecutor rexxExecutor = new RexxExecutor(tempDsnPrefix, ispfGatewayBinPath);

        // An exception from either generator or from extraction propagates before this call, so
        // the script is not started after such a failure.
        rexxExecutor.execute(PluginFilesHelper.getDeploymentV2RexxFilePath(), getRexxArguments());
    }

    private void createDeployManifestMvsXmlFile() throws XMLStreamException, IOException {
        String xmlString = DeployManifestMvsGenerator.generate(manifestDeployFilePath);
        FileHelper.writeStringToFile(xmlString, deployManifestMvsPath);
    }

    private void createDatasetPropertiesXmlFile() throws XMLStreamException, IOException {
        String datasetPropertiesXml = DatasetsPropertiesXml.generate(manifestDeployFilePath);
        FileHelper.writeStringToFile(datasetPropertiesXml, datasetPropertiesFilePath);
    }

    /**
     * Every value is wrapped in double quotes and separated from the previous one by a space.
     * Values are told apart only by position, so reordering or inserting an entry shifts every
     * later one. Example: with tracing off, the fourth value appears as "false".
     */
    private String getRexxArguments() {

        AgentInstalledProperties agentInstalledProperties = AgentInstalledProperties.getInstance();

        // containerMapper.xml is only named here; nothing in this class creates it.
        String containerMapperFilePath = componentVersionWorkingDir + File.separator
            + "containerMapper.xml";

        return
            new StringBuilder()
            .append(DOUBLE_QUOTE)
            .append(deployManifestMvsPath)
            .append(DOUBLE_QUOTE)
            .append(SPACE)
            .append(DOUBLE_QUOTE)
            .append(containerMapperFilePath)
            .append(DOUBLE_QUOTE)
            .append(SPACE)
            .append(DOUBLE_QUOTE)
            .append(datasetPropertiesFilePath)
            .append(DOUBLE_QUOTE)
            .append(SPACE)
            .append(DOUBLE_QUOTE)
            .append(isTraceOn)
            .append(DOUBLE_QUOTE)
            .append(SPACE)
            .append(DOUBLE_QUOTE)
            .append(TempDsnNameHelper.getReceiveDataset(tempDsnPrefix))
            .append(DOUBLE_QUOTE)
            .append(SPACE)
            .append(DOUBLE_QUOTE)
            .append(componentVersionWorkingDir)
            .append(DOUBLE_QUOTE)
            .append(SPACE)
            .append(DOUBLE_QUOTE)
            .append(agentInstalledProperties.getTempUnit())
            .append(DOUBLE_QUOTE)
            .append(SPACE)
            .append(DOUBLE_QUOTE)
            .append(agentInstalledProperties.getTempVolser())
            .append(DOUBLE_QUOTE)
            .append(SPACE)
            .append(DOUBLE_QUOTE)
            .append(this.useDeployTime)
            .append(DOUBLE_QUOTE)
            .append(DOUBLE_QUOTE)
            .append(deployUserId)
            .append(DOUBLE_QUOTE)
            .toString();
    }
}
