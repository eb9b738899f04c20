/*
 * Collects what a deployment created, updated and deleted as three separate lists of rollback
 * containers, plus a version string. Callers fill the lists with the add methods or by changing
 * the lists the getters return, since those getters hand out the live lists. RollbackManifest
 * fills them this way while parsing. No method removes entries or checks for duplicates.
 */
package com.ibm.team.enterprise.deployment.common;

import com.ibm.urbancode.zos.xml.utils.rollback.RollbackContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * What a deployment created, updated and deleted, written as deltaDeployed.xml.
 */
public class DeltaManifest {

    /**
     * These lists keep insertion order and accept duplicates, so containers are read back in the
     * order they were added.
     */
    private final List<RollbackContainer> createdContainers = new ArrayList<>();
    private final List<RollbackContainer> updatedContainers = new ArrayList<>();
    private final List<RollbackContainer> deletedContainers = new ArrayList<>();
    /**
     * Null until setVersion is called, and nothing here requires it to be set.
     */
    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Returns the live list, so changes made through it show in the manifest.
     */
    public List<RollbackContainer> getCreatedContainers() {
        return createdContainers;
    }

    public List<RollbackContainer> getUpdatedContainers() {
        return updatedContainers;
    }

    public List<RollbackContainer> getDeletedContainers() {
        return deletedContainers;
    }

    public void addCreatedContainer(RollbackContainer container) {
        createdContainers.add(container);
    }

    public void addUpdatedContainer(RollbackContainer container) {
        updatedContainers.add(container);
    }

    public void addDeletedContainer(RollbackContainer container) {
        deletedContainers.add(container);
    }

    /**
     * An empty list changes nothing, and a null list makes addAll throw NullPointerException.
     */
    public void addAllCreatedContainers(List<RollbackContainer> containers) {
        createdContainers.addAll(containers);
    }

    public void addAllUpdatedContainers(List<RollbackContainer> containers) {
        updatedContainers.addAll(containers);
    }

    public void addAllDeletedContainers(List<RollbackContainer> containers) {
        deletedContainers.addAll(containers);
    }
}
