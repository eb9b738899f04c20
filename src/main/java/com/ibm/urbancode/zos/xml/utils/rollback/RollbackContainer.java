/*
 * Adds a ContainerType and an ordered resource list to the name, missing flag and deploy type of
 * RollbackItem. The parser appends resources through the live list getResources returns.
 */
package com.ibm.urbancode.zos.xml.utils.rollback;

import com.ibm.urbancode.zos.xml.utils.common.ContainerType;

import java.util.ArrayList;
import java.util.List;

/**
 * A container of deltaDeployed.xml with its resources.
 */
public class RollbackContainer extends RollbackItem {

    private final ContainerType type;
    private final List<RollbackResource> resources = new ArrayList<>();

    public RollbackContainer(String name, ContainerType type) {
        super(name);
        this.type = type;
    }

    public ContainerType getType() {
        return type;
    }

    public List<RollbackResource> getResources() {
        return resources;
    }

    public void addResources(List<RollbackResource> resources) {
        // Appends in the given order after any existing resources, and duplicates are kept.
        this.resources.addAll(resources);
    }
}
