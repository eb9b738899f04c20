/*
 * Checks how mergeData combines a new batch of inventory entries with stored ones, matching
 * entries by name and target.
 */
package com.ibm.urbancode.zos.zinventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

class ZInventoryDataMergerTest {

    /**
     * time is appended raw, so it is either empty or a leading comma followed by a deploy-time
     * field.
     */
    private static String entry(String name, String operation, String target, String inputs, String time) {
        return "{\"name\":\"" + name + "\",\"inputs\":\"" + inputs + "\",\"operation-type\":\"" + operation +
                "\",\"deploy-type\":\"\",\"target-type\":\"USSFILE\",\"target\":\"" + target + "\"" + time + "}";
    }

    @Test
    void deployReplacesDeleteRemoves() throws Exception {
        JSONArray newData = new JSONArray("[" + entry("a.sh", "DEPLOY", "/u", "new", "") + "," +
                entry("b.sh", "DELETE", "/u", "", "") + "]");
        JSONArray oldData = new JSONArray("[" + entry("b.sh", "DEPLOY", "/u", "", "") + "," +
                entry("a.sh", "DEPLOY", "/u", "old", ",\"deploy-time\":5") + "," +
                entry("a.sh", "DEPLOY", "/v", "other", ",\"deploy-time\":7") + "]");
        // a.sh at /u is replaced, taking the new inputs and no deploy-time. b.sh at /u is removed,
        // and the DELETE entry itself is not stored. a.sh at /v differs by target and is kept.
        JSONArray merged = ZInventoryDataMerger.mergeData(newData, oldData);

        assertEquals(2, merged.length());
        JSONObject replaced = merged.getJSONObject(0);
        assertEquals("new", replaced.getString("inputs"));
        assertFalse(replaced.has("deploy-time"));
        JSONObject kept = merged.getJSONObject(1);
        assertEquals("/v", kept.getString("target"));
        assertEquals(7L, kept.getLong("deploy-time"));
    }
}
