/*
 * Checks the inventory payload built from a work directory's container maps and deploy manifest,
 * for both a FULL version and a linked version.
 */
package com.ibm.urbancode.zos.zinventory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.urbancode.zos.xml.utils.deploy.ContainerMap;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZInventoryRequestGeneratorTest {

    // the deleted directory comes first; the PDS's own inputs follow its resources
    private static final String MANIFEST = "<manifest version=\"1\" type=\"%s\">"
        + "<container name=\"old\" type=\"DIRECTORY\" deleted=\"true\"><resource name=\"gone.sh\"/></container>"
        + "<container name=\"APP.LOAD\" type=\"PDS\" deployType=\"LOAD\"><resource name=\"P1\"><inputs>"
        + "<input name=\"P1\" version=\"7\" url=\"s\" compileType=\"COBOL\"/></inputs></resource>"
        + "<resource name=\"P2\" deployType=\"DBRM\"/><inputs url=\"c\"/></container>"
        + "<container name=\"APP.PARM\" type=\"SEQUENTIAL\"><inputs url=\"b\">"
        + "<input name=\"PARM\" version=\"2\" compileType=\"ASM\"/></inputs></container>"
        + "<container name=\"bin\" type=\"DIRECTORY\"><resource name=\"run.sh\"/></container></manifest>";

    /**
     * P1 rows carry PDSMEMBER, DEPLOY and the container's deploy type LOAD, with its single input
     * formatted as name, version, quoted url and compile type.
     */
    private static final String P1 = " PDSMEMBER DEPLOY LOAD NAME:- P1, VERSION:- 7, URL:- 's', COMPILE_TYPE:- COBOL ; \n";
    /**
     * P2 has its own deploy type DBRM and no inputs, so its inputs field is empty.
     */
    private static final String P2 = " PDSMEMBER DEPLOY DBRM \n";

    @Test
    void buildsDeployEntriesThenDeleteEntries(@TempDir Path dir) throws Exception {
        // APP.LOAD has three targets, so each member yields one entry per target, with members in
        // the outer loop and targets in the inner one.
        Files.writeString(dir.resolve("containerMapper.xml"),
            ContainerMap.toXml(Map.of("APP.LOAD", List.of("T1", "T2", "T3"), "APP.PARM", List.of("S1"))));
        Files.writeString(dir.resolve("containerMapperHFS.xml"),
            ContainerMap.toXml(Map.of("/bin", List.of("/u/bin"), "/old", List.of("/u/old"))));
        for (String type : new String[] {"FULL", "linked"}) {
            Files.writeString(dir.resolve("packageManifest_deploy.xml"), String.format(MANIFEST, type));
            JSONArray payload = new ZInventoryRequestGenerator(dir.toString()).buildRequestPayload();
            StringBuilder entries = new StringBuilder();
            Set<Object> times = new HashSet<>();
            for (int i = 0; i < payload.length(); i++) {
                JSONObject o = payload.getJSONObject(i);
                entries.append(String.join(" ", o.getString("name"), o.getString("target"), o.getString("target-type"),
                    o.getString("operation-type"), o.getString("deploy-type"), o.getString("inputs"))).append('\n');
                times.add(o.opt("deploy-time"));
            }
            // Deploy entries come in manifest order, and the deleted directory's entry comes last
            // even though it is first in the manifest. APP.PARM shows url b from the container's
            // inputs element, and '' for its input, which has no url.
            assertEquals("P1 T1" + P1 + "P1 T2" + P1 + "P1 T3" + P1
                + "P2 T1" + P2 + "P2 T2" + P2 + "P2 T3" + P2
                + "APP.PARM S1 SEQUENTIAL DEPLOY  Inputs-url='b' ; NAME:- PARM, VERSION:- 2, URL:- '', COMPILE_TYPE:- ASM ; \n"
                + "run.sh /u/bin USSFILE DEPLOY  \ngone.sh /u/old USSFILE DELETE  \n", entries.toString());
            // one deploy-time shared by every entry of a linked version only
            assertEquals(1, times.size());
            // A FULL version writes no deploy-time, so the only value seen is null. A linked
            // version gives every entry the same non-null value.
            assertEquals(type.equals("FULL"), times.contains(null));
        }
    }
}
