/*
 * A parsed manifest container. Its type, deploy type and deleted flag are fixed at construction.
 * PackageManifest, in the same package, fills in the resources, properties and inputs afterwards
 * through the live collections the getters return. The type checks compare the raw type string, so
 * a value outside the three known names makes all of them false.
 */
package com.ibm.urbancode.zos.xml.utils.deploy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A container of a package manifest: a dataset or a directory, with the resources to add or,
 * when deleted, to delete.
 */
public class Container {

    private final String sourceName;
    private final String type;
    private final String deployType;
    private final boolean deleted;
    /**
     * Resources are kept in document order.
     */
    private final List<Resource> resources = new ArrayList<>();
    /**
     * LinkedHashMap keeps document order, and a repeated property name keeps its first position
     * but takes the later value.
     */
    private final Map<String, String> properties = new LinkedHashMap<>();
    /**
     * Package-private, so the parser can set it after construction. It stays null when no inputs
     * element belongs to the container itself.
     */
    Inputs inputs;

    Container(String sourceName, String type, String deployType, boolean deleted) {
        this.sourceName = sourceName;
        this.type = type;
        this.deployType = deployType;
        this.deleted = deleted;
    }

    public String getSourceName() {
        return sourceName;
    }

    public String getType() {
        return type;
    }

    public String getDeployType() {
        return deployType;
    }

    public Inputs getInputs() {
        return inputs;
    }

    public Collection<Resource> getResources() {
        return resources;
    }

    /**
     * Allocation attributes of the dataset, in document order.
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isDirectory() {
        // Case-sensitive, so "directory" does not count, unlike the case-insensitive checks in
        // PackageManifest.
        return "DIRECTORY".equals(type);
    }

    public boolean isPds() {
        return "PDS".equals(type);
    }

    public boolean isSequential() {
        return "SEQUENTIAL".equals(type);
    }

    /**
     * A PDS or a sequential dataset: what the MVS deployment handles.
     */
    public boolean isDataset() {
        return isPds() || isSequential();
    }
}
