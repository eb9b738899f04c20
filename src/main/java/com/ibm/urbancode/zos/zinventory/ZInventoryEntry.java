/*
 * Builds an immutable entry from a JSON object, reading each field under the constants of
 * ZInventoryAttribute, and bases identity on three of those fields. equals and hashCode use only
 * name, target type and target. A HashSet or HashMap therefore keeps one entry per deployed file,
 * and a later entry for the same file counts as equal to an earlier one. The constructor is
 * private, so fromJSONObject is the only way to make an entry.
 */
package com.ibm.urbancode.zos.zinventory;

import java.util.Objects;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * One zInventory entry. Two entries are equal when name, target type and target are, so an entry
 * stands for one deployed file whatever its operation, inputs or time.
 */
public class ZInventoryEntry {

    private final String name;
    private final String inputs;
    private final String operationType;
    private final String deployType;
    private final String targetType;
    private final String target;
    /**
     * A boxed Long, so an absent time can be null rather than zero.
     */
    private final Long deployTime;

    private ZInventoryEntry(JSONObject obj) throws JSONException {
        name = obj.getString(ZInventoryAttribute.NAME);
        inputs = obj.getString(ZInventoryAttribute.INPUTS);
        operationType = obj.getString(ZInventoryAttribute.OPERATION_TYPE);
        deployType = obj.getString(ZInventoryAttribute.DEPLOY_TYPE);
        targetType = obj.getString(ZInventoryAttribute.TARGET_TYPE);
        target = obj.getString(ZInventoryAttribute.TARGET);
        // Only the deploy time is optional, because each getString above throws JSONException for
        // a missing key and no entry is made from a partial object.
        deployTime = obj.has(ZInventoryAttribute.DEPLOY_TIME) ? obj.getLong(ZInventoryAttribute.DEPLOY_TIME) : null;
    }

    /**
     * Reads the local (hyphenated) keys; deploy-time may be absent, every other key must be there.
     */
    public static ZInventoryEntry fromJSONObject(JSONObject obj) throws JSONException {
        return new ZInventoryEntry(obj);
    }

    public String getName() {
        return name;
    }

    public String getInputs() {
        return inputs;
    }

    public String getOperationType() {
        return operationType;
    }

    public String getDeployType() {
        return deployType;
    }

    public String getTargetType() {
        return targetType;
    }

    public String getTarget() {
        return target;
    }

    /**
     * Null when the entry has no deploy-time.
     */
    public Long getDeployTime() {
        return deployTime;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ZInventoryEntry)) {
            return false;
        }
        ZInventoryEntry entry = (ZInventoryEntry) other;
        // instanceof also rejects null. Two entries named X with the same target type and target
        // but different operation types are equal.
        return name.equals(entry.name) && targetType.equals(entry.targetType) && target.equals(entry.target);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields equals compares, so equal entries always share a hash code.
        return Objects.hash(name, targetType, target);
    }
}
