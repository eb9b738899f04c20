/*
 * Feeds one package manifest to DeployManifestMvsGenerator and DatasetsPropertiesXml and checks
 * their XML with XPath. The MVS manifest keeps only the dataset containers, deleted ones included.
 * The properties file keeps the properties of the datasets that are not deleted.
 */
package com.torrotix.air.plugin.command.version.deployment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

class DeployManifestMvsGeneratorTest {

    /**
     * Evaluates the path as a string, so concat can join many values into one assertion.
     */
    private static String x(String xml, String path) throws Exception {
        return XPathFactory.newInstance().newXPath().evaluate(path, new InputSource(new StringReader(xml)));
    }

    @Test
    void writesMvsContainersAndPropertiesOfAddedOnes(@TempDir Path dir) throws Exception {
        String manifest = dir.resolve("packageManifest_deploy.xml").toString();
        Files.writeString(Path.of(manifest), "<manifest version=\"3\" type=\"FULL\">"
            + "<container name=\"A.LOAD\" type=\"PDS\" deployType=\"LOAD\"><property name=\"RECFM\" value=\"U\"/>"
            + "<property name=\"LRECL\" value=\"0\"/><resource name=\"P1\"/><resource name=\"P2\" deployType=\"DBRM\"/>"
            + "</container><container name=\"bin\" type=\"DIRECTORY\"><resource name=\"r.sh\"/></container>"
            + "<container name=\"A.PARM\" type=\"SEQUENTIAL\"><property name=\"RECFM\" value=\"FB\"/></container>"
            + "<container name=\"A.OLD\" type=\"PDS\" deleted=\"true\"><property name=\"RECFM\" value=\"VB\"/>"
            + "<resource name=\"P3\"/></container></manifest>");

        String mvs = DeployManifestMvsGenerator.generate(manifest);
        // The directory bin is left out, so there are 3 containers and (//resource)[3] is P3
        // rather than r.sh. //resource[1] is the first resource of each container, and its string
        // value is P1, the first in document order. deleted is written as false where the source
        // has none.
        assertEquals("3 3 A.LOAD false LOAD P1 DBRM A.PARM false A.OLD true P3", x(mvs,
            "concat(/deployManifestMvs/@version, ' ', count(//container), ' ', //container[1]/@name, ' ',"
            + " //container[1]/@deleted, ' ', //container[1]/@deployType, ' ',"
            + " //resource[1]/@name, ' ', //resource[2]/@deployType, ' ', //container[2]/@name, ' ',"
            + " //container[2]/@deleted, ' ', //container[3]/@name, ' ', //container[3]/@deleted, ' ',"
            + " (//resource)[3]/@name)"));
        // The expected 0 means no deployType is written for A.PARM or for P1 and P3, the first
        // resource of each PDS, because the source gives them none.
        assertEquals("0", x(mvs, "count(//container[2]/@deployType | //resource[1]/@deployType)"));

        String properties = DatasetsPropertiesXml.generate(manifest);
        // A.OLD is deleted, so its VB is dropped. That leaves 2 datasets and 3 properties: RECFM
        // and LRECL of A.LOAD plus RECFM of A.PARM.
        assertEquals("2 A.LOAD PDS 3 RECFM U A.PARM SEQUENTIAL FB", x(properties,
            "concat(count(//dataset), ' ', //dataset[1]/@name, ' ', //dataset[1]/@type, ' ', count(//property), ' ',"
            + " //property[1]/@name, ' ', //property[1]/@value, ' ', //dataset[2]/@name, ' ', //dataset[2]/@type, ' ',"
            + " //dataset[2]/property/@value)"));
    }
}
