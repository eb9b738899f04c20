/*
 * Runs the version-1 REXX deployment script for a component version in the older package format.
 * Unlike the new-format deployer, file locations are supplied on each deploy call and only
 * DeployManifestMvs.xml is generated. Its argument list also carries the agent's sysout class
 * instead of a dataset properties file. deploy writes the manifest and extracts package.zip when
 * present, then hands off to executeRexxProgram, which builds the arguments and calls
 * RexxExecutor.
 */
package com.torrotix.air.plugin.command.version.deployment;

import com.ibm.urbancode.zos.common.util.AgentInstalledProperties;
import com.ibm.urbancode.zos.common.util.FileHelper;
import com.ibm.urbancode.zos.common.util.PluginFilesHelper;
import com.ibm.urbancode.zos.dataset.util.TempDsnNameHelper;
import com.ibm.urbancode.zos.rexx.RexxExecutor;
import com.torrotix.air.plugin.command.version.common.TarUtil;

import java.io.File;

public class OldPackageFormatDeployer {

    private static final String SPACE = " ";
    private static final String DOUBLE_QUOTE = "\"";

    private final boolean isTraceOn;
    private final String tempDsnPrefix;
    private final String ispfGatewayBinPath;
    private final boolean useDeployTime;
    private final String deployUserId;

    /**
     * ispfGatewayPath is kept as ispfGatewayBinPath for every RexxExecutor this instance creates;
     * a null useDeployTime throws NullPointerException when unboxed here.
     */
    public OldPackageFormatDeployer(boolean isTraceOn, String tempDsnPrefix,
            String ispfGatewayPath, Boolean useDeployTime, String deployUserId) {
        this.isTraceOn = isTraceOn;
        this.tempDsnPrefix = tempDsnPrefix;
        this.ispfGatewayBinPath = ispfGatewayPath;
        this.useDeployTime = useDeployTime;
        this.deployUserId = deployUserId;
    }

    public void deploy(String manifestDeployFilePath,
                       String containerMapperFilePath,
                       String componentVersionWorkingDir) throws Exception {

        // generate DeployManifestMvs.xml file
        String xmlString = DeployManifestMvsGenerator.generate(manifestDeployFilePath);

        // The generated manifest goes into the given working directory, which need not be where
        // the input manifest lives.
        String deployManifestMvsPath = componentVersionWorkingDir
                + File.separator
                + "DeployManifestMvs.xml";

        FileHelper.writeStringToFile(xmlString, deployManifestMvsPath);

        // unarchive package file
        String packageZipFilePath = componentVersionWorkingDir + File.separator
                + "package.zip";

        // A missing package.zip is skipped, and the script still runs.
        if (FileHelper.isFileExist(packageZipFilePath)) {
            TarUtil.untar(componentVersionWorkingDir, packageZipFilePath);
        }

        // execute deployment
        executeRexxProgram(deployManifestMvsPath,
                           containerMapperFilePath,
                           componentVersionWorkingDir);
    }

    /**
     * A new RexxExecutor is created on each call, bound to the temp dataset prefix and gateway
     * path given at construction.
     */
    private void executeRexxProgram(String manifestFilePath,
                                    String containerMapperFilePath,
                                    String componentVersionWorkingDir) throws Exception {

        RexxExecutor rexxExecutor = new RexxExecutor(tempDsnPrefix, ispfGatewayBinPath);

        String rexxArguments = getRexxArguments(manifestFilePath, containerMapperFilePath,
                                                componentVersionWorkingDir);

        rexxExecutor.execute(PluginFilesHelper.getDeploymentV1RexxFilePath(), rexxArguments);
    }

    /**
     * Values are quoted and space-separated, and are told apart only by position. The order is:
     * generated manifest, container mapper, trace flag, and the receive dataset name derived from
     * tempDsnPrefix. Then come the working directory, sysout class, temp unit, temp volser,
     * deploy-time flag and user id.
     */
    private String getRexxArguments(String manifestFilePath,
                                    String containerMapperFilePath,
                                    String componentVersionWorkingDir) {

        AgentInstalledProperties agentInstalledProperties = AgentInstalledProperties.getInstance();

        return new StringBuilder()
                .append(DOUBLE_QUOTE).append(manifestFilePath).append(DOUBLE_QUOTE).append(SPACE)
                .append(DOUBLE_QUOTE).append(containerMapperFilePath).append(DOUBLE_QUOTE).append(SPACE)
                .append(DOUBLE_QUOTE).append(isTraceOn).append(DOUBLE_QUOTE).append(SPACE)
                .append(DOUBLE_QUOTE).append(TempDsnNameHelper.getReceiveDataset(tempDsnPrefix))
                .append(DOUBLE_QUOTE).append(SPACE).append(DOUBLE_QUOTE)
                .append(componentVersionWorkingDir).append(DOUBLE_QUOTE).append(SPACE)
                .append(DOUBLE_QUOTE).append(agentInstalledProperties.getSysoutClass()).append(DOUBLE_QUOTE)
                .append(SPACE).append(DOUBLE_QUOTE).append(agentInstalledProperties.getTempUnit()).append(DOUBLE_QUOTE)
                .append(SPACE).append(DOUBLE_QUOTE).append(agentInstalledProperties.getTempVolser()).append(DOUBLE_QUOTE)
                .append(SPACE).append(DOUBLE_QUOTE).append(this.useDeployTime).append(DOUBLE_QUOTE).append(DOUBLE_QUOTE)
                .append(deployUserId).append(DOUBLE_QUOTE)
                .toString();
    }

}
