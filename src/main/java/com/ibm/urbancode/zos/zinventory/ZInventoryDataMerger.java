/*
 * Merges a new batch of zInventory entries into previously stored ones and returns the result as
 * JSON. DEPLOY entries from the new batch come first, followed by every old entry that does not
 * equal one of the new DELETE entries; the DELETE entries themselves are left out of the output.
 * The sets keep insertion order and drop duplicates by ZInventoryEntry equality. A new entry wins
 * over an equal old one because addAll keeps the element already present.
 */
package com.ibm.urbancode.zos.zinventory;

import java.util.LinkedHashSet;
import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ZInventoryDataMerger {

    public static JSONArray mergeData(JSONArray newData, JSONArray oldData) throws JSONException {
        Set<ZInventoryEntry> mergedEntries = getZInventoryEntries(newData, ZInventoryAttribute.OPERATION_TYPE_DEPLOY);
        Set<ZInventoryEntry> deletedEntries = getZInventoryEntries(newData, ZInventoryAttribute.OPERATION_TYPE_DELETE);

        // Example: new [A DEPLOY, B DELETE] with old [B, C] gives [A, C] when the old B equals the
        // deleted B.
        Set<ZInventoryEntry> oldEntries = getOldZInventoryEntries(oldData, deletedEntries);
        mergedEntries.addAll(oldEntries);

        return convertSetToJSONArray(mergedEntries);
    }

    private static Set<ZInventoryEntry> getOldZInventoryEntries(JSONArray oldData, Set<ZInventoryEntry> deletedEntries)
            throws JSONException {

        Set<ZInventoryEntry> oldEntries = new LinkedHashSet<>();

        for (int i = 0; i < oldData.length(); i++) {
            JSONObject obj = oldData.getJSONObject(i);
            ZInventoryEntry entry = ZInventoryEntry.fromJSONObject(obj);
            if (!deletedEntries.contains(entry)) {
                oldEntries.add(entry);
            }
        }

        return oldEntries;
    }

    private static Set<ZInventoryEntry> getZInventoryEntries(JSONArray jsonArray, String filterOperationType)
            throws JSONException {

        Set<ZInventoryEntry> entries = new LinkedHashSet<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.getJSONObject(i);
            // getString throws JSONException when an entry has no operation-type, which aborts the
            // whole merge; the type match ignores case.
            String operationType = obj.getString(ZInventoryAttribute.OPERATION_TYPE);

            if (operationType.equalsIgnoreCase(filterOperationType)) {
                entries.add(ZInventoryEntry.fromJSONObject(obj));
            }
        }

        return entries;
    }

    private static JSONArray convertSetToJSONArray(Set<ZInventoryEntry> mergedEntries) throws JSONException {
        JSONArray mergedArray = new JSONArray();

        // Writes all seven hyphenated keys for every entry.
        for (ZInventoryEntry entry : mergedEntries) {
            JSONObject obj = new JSONObject();
            obj.put(ZInventoryAttribute.NAME, entry.getName());
            obj.put(ZInventoryAttribute.INPUTS, entry.getInputs());
            obj.put(ZInventoryAttribute.OPERATION_TYPE, entry.getOperationType());
            obj.put(ZInventoryAttribute.DEPLOY_TYPE, entry.getDeployType());
            obj.put(ZInventoryAttribute.TARGET_TYPE, entry.getTargetType());
            obj.put(ZInventoryAttribute.TARGET, entry.getTarget());
            obj.put(ZInventoryAttribute.DEPLOY_TIME, entry.getDeployTime());
            mergedArray.put(obj);
        }

        return mergedArray;
    }
}
