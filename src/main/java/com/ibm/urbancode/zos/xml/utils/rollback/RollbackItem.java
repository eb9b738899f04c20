/*
 * Base of the rollback container and resource classes, holding a fixed name and two fields the
 * parser sets after construction.
 */
package com.ibm.urbancode.zos.xml.utils.rollback;

/**
 * What containers and resources of deltaDeployed.xml share: missing when absent at the target
 * before deployment.
 */
public class RollbackItem {

    private final String name;
    /**
     * Starts false and can only be set to true, since no method resets it.
     */
    private boolean missing;
    private String deployType;

    /**
     * Package-private, so only classes in this package, such as the two subclasses, can call it.
     */
    RollbackItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isMissing() {
        return missing;
    }

    public void setMissing() {
        missing = true;
    }

    public String getDeployType() {
        return deployType;
    }

    public void setDeployType(String deployType) {
        this.deployType = deployType;
    }
}
