/*
 * Checks that DeltaDeployedXml writes the missing and deployType attributes only where they were
 * set. It also checks that reading the written file with RollbackManifest and writing it again
 * gives the same text.
 */
package com.torrotix.air.plugin.command.version.deployment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.team.enterprise.deployment.common.DeltaManifest;
import com.ibm.urbancode.zos.xml.utils.common.ContainerType;
import com.ibm.urbancode.zos.xml.utils.rollback.RollbackContainer;
import com.ibm.urbancode.zos.xml.utils.rollback.RollbackManifest;
import com.ibm.urbancode.zos.xml.utils.rollback.RollbackResource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeltaDeployedXmlTest {

    @Test
    void survivesReadAndRewrite(@TempDir Path dir) throws Exception {
        // APP.LOAD is a created, missing PDS with deployType LOAD, and its member P1 is missing
        // without a deployType; bin is an updated directory whose run.sh has deployType SCRIPT.
        RollbackContainer load = new RollbackContainer("APP.LOAD", ContainerType.PDS);
        load.setMissing();
        load.setDeployType("LOAD");
        RollbackResource member = new RollbackResource("P1", "member");
        member.setMissing();
        load.addResources(List.of(member));
        RollbackContainer bin = new RollbackContainer("bin", ContainerType.DIRECTORY);
        RollbackResource script = new RollbackResource("run.sh", "file");
        script.setDeployType("SCRIPT");
        bin.addResources(List.of(script));
        DeltaManifest delta = new DeltaManifest();
        delta.setVersion("1.0.3");
        delta.addCreatedContainer(load);
        delta.addUpdatedContainer(bin);
        // Splitting on the two attribute names gives one piece more than there are matches, so the
        // expected 4 means 5 pieces.
        String xml = DeltaDeployedXml.from(delta);
        // missing and deployType only where set: two of each
        assertEquals(4, xml.split("missing|deployType").length - 1);

        Path file = dir.resolve("deltaDeployed.xml");
        Files.writeString(file, xml);
        RollbackManifest read = RollbackManifest.from(file.toString());
        // P1's deployType was never set, so it reads back as null.
        assertNull(read.getCreatedContainers().get(0).getResources().get(0).getDeployType());
        // The rewrite is compared with the first output in full, so it must carry the same version
        // 1.0.3.
        read.setVersion("1.0.3");
        assertEquals(xml, DeltaDeployedXml.from(read));
    }
}
