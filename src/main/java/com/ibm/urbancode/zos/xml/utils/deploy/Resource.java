/*
 * A parsed resource holding its name, its own deploy type and the container it belongs to, from
 * which it reads the container's deploy type.
 */
package com.ibm.urbancode.zos.xml.utils.deploy;

/**
 * A member or file of a package container.
 */
public class Resource {

    private final String name;
    private final String deployType;
    private final Container container;
    /**
     * Set by the parser when an inputs element sits inside this resource, and null otherwise.
     */
    Inputs inputs;

    Resource(String name, String deployType, Container container) {
        this.name = name;
        this.deployType = deployType;
        this.container = container;
    }

    public String getName() {
        return name;
    }

    public String getResourceDeployType() {
        return deployType;
    }

    public String getContainerDeployType() {
        // Reads through to the owning container on each call instead of keeping its own value.
        return container.getDeployType();
    }

    public Inputs getInputs() {
        return inputs;
    }
}
