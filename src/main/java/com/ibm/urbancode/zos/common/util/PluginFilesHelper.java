/*
 * Builds paths to the plug-in's REXX scripts from the PLUGIN_HOME variable, which is read again on
 * every call.
 */
package com.ibm.urbancode.zos.common.util;

import java.nio.file.Paths;

/**
 * Paths of the plug-in's own files, under PLUGIN_HOME.
 */
public final class PluginFilesHelper {

    private PluginFilesHelper() {
    }

    public static String getDeploymentV1RexxFilePath() {
        return getRexxFilePath("deploymentV1.rexx");
    }

    public static String getDeploymentV2RexxFilePath() {
        return getRexxFilePath("deploymentV2.rexx");
    }

    private static String getRexxFilePath(String name) {
        // With PLUGIN_HOME=/opt/plugin, deploymentV1.rexx gives
        // /opt/plugin/rexx/deploymentV1.rexx, and an unset PLUGIN_HOME makes Paths.get throw
        // NullPointerException.
        return Paths.get(System.getenv("PLUGIN_HOME"), "rexx", name).toString();
    }
}
