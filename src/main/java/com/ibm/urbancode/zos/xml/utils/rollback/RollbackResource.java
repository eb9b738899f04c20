/*
 * Adds a free-form type string, unlike the enum type of RollbackContainer, to the shared rollback
 * item fields.
 */
package com.ibm.urbancode.zos.xml.utils.rollback;

/**
 * A resource of deltaDeployed.xml.
 */
public class RollbackResource extends RollbackItem {

    private final String type;

    public RollbackResource(String name, String type) {
        super(name);
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
