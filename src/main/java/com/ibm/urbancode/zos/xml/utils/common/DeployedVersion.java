/*
 * Holds four input properties, trimmed and read once at construction into final fields.
 */
package com.ibm.urbancode.zos.xml.utils.common;

import java.util.Properties;

/**
 * The component version being deployed, as the step's input properties name it.
 */
public class DeployedVersion {

    private final String componentName;
    private final String versionName;
    private final String versionId;
    private final String versionType;

    /**
     * Each property must be present: a missing key gives null, and trim then throws
     * NullPointerException before the object exists.
     */
    public DeployedVersion(Properties inputProperties) {
        this.componentName = inputProperties.getProperty("componentName").trim();
        this.versionName = inputProperties.getProperty("versionName").trim();
        this.versionId = inputProperties.getProperty("versionId").trim();
        this.versionType = inputProperties.getProperty("versionType").trim();
    }
}
