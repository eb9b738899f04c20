/*
 * Tests DeployPackageInputs.getValidatedInputs on a full input set built by inputs(), which
 * DeployPackageCommandTest also uses. It covers how mappings and defaults are normalised and how
 * the version types choose the incremental mode. It also covers which values are refused, the
 * check of the deploy user, and the HFS checks, which run only when validateHFSInputs is called.
 */
package com.torrotix.air.plugin.inputs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.jzos.ZFile;
import com.torrotix.air.plugin.exceptions.InvalidInputException;
import com.torrotix.air.plugin.exceptions.MissingInputException;

import java.util.Properties;

import org.junit.jupiter.api.Test;

public class DeployPackageInputsTest {

    /**
     * Every optional key is present but empty and the required ones get valid values. Overrides
     * are name/value pairs applied last, so inputs("versionType", "linked") replaces full; an odd
     * number of overrides throws ArrayIndexOutOfBoundsException.
     */
    public static Properties inputs(String... overrides) {
        Properties properties = new Properties();
        for (String key : new String[] {"resourceId", "componentName", "versionName", "currentVersionName",
                "currentVersionType", "tempDsnPrefix", "pdsMapping", "containerFilter", "hfsTargetDir", "checkAccess",
                "allowCreateDataset", "allowCreateDirectory", "versionMerge", "printLogs", "deleteCurrentContents",
                "doBackup", "replacePdsMember", "skipDeletes", "updateDeployUserId"}) {
            properties.setProperty(key, "");
        }
        properties.setProperty("componentId", "c1");
        properties.setProperty("versionId", "v1");
        properties.setProperty("versionType", "full");
        properties.setProperty("incrementalMode", "FULL");
        properties.setProperty("ispfGatewayPath", "/usr/lpp/ispf/bin");
        properties.setProperty("environmentId", "e1");
        for (int i = 0; i < overrides.length; i += 2) {
            properties.setProperty(overrides[i], overrides[i + 1]);
        }
        return properties;
    }

    static DeployPackageInputs validated(String... overrides) throws Exception {
        return DeployPackageInputs.getValidatedInputs(inputs(overrides));
    }

    @Test
    void validatesInputsAndRewritesDeltaDeployOfLinkedVersions() throws Exception {
        var inputs = validated("pdsMapping", "app.load, prod.load", "hfsTargetDir", "/u/app");
        // Rules are upper-cased, a single directory becomes the old-format rule *,/u/app, and the
        // empty prefix falls back to the default high-level qualifier.
        assertEquals("APP.LOAD, PROD.LOAD", inputs.getPdsMapping());
        assertEquals("*,/u/app", inputs.getHfsMapping());
        assertTrue(inputs.isOldHfsMappingFormat());
        assertEquals(ZFile.getDefaultHLQ(), inputs.getTempDsnPrefix());
        assertTrue(validated("versionType", "INCREMENTAL").incrementalModeIsFull());

        // With incrementalMode INVENTORY, a linked version runs in runtime mode unless the current
        // version is linked too, which gives full; a current FULL version keeps runtime.
        assertTrue(validated("versionType", "linked", "incrementalMode", "INVENTORY").incrementalModeIsRuntime());
        assertTrue(validated("versionType", "LINKED", "incrementalMode", "INVENTORY",
                "currentVersionName", "v0", "currentVersionType", "linked").incrementalModeIsFull());
        assertTrue(validated("versionType", "LINKED", "incrementalMode", "INVENTORY",
                "currentVersionName", "v0", "currentVersionType", "FULL").incrementalModeIsRuntime());
    }

    @Test
    void refusesInvalidInputs() {
        // A blank id counts as empty.
        assertEquals("Component Id cannot be empty.",
                assertThrows(MissingInputException.class, () -> validated("componentId", " ")).getMessage());
        assertThrows(InvalidInputException.class, () -> validated("versionType", "PARTIAL"));
        assertThrows(InvalidInputException.class, () -> validated("currentVersionName", "v0", "currentVersionType", "X"));
        assertThrows(InvalidInputException.class, () -> validated("incrementalMode", "runtime"));
        // The first qualifier has 8 characters and the second 9.
        assertThrows(InvalidInputException.class, () -> validated("tempDsnPrefix", "ABCDEFGH.ABCDEFGHI"));
        assertThrows(InvalidInputException.class, () -> validated("versionMerge", "true", "containerFilter", "APP.*"));
    }

    @Test
    void checksTheDeployUserAgainstTheSystem() throws Exception {
        // The user id is checked against the system: root exists, while NOUSER1 gives
        // IllegalArgumentException rather than InvalidInputException. none turns the deploy time
        // off, and agent id keeps it with an empty user id.
        var user = validated("updateDeployUserId", "root");
        assertTrue(user.useDeployTime());
        assertEquals("root", user.getDeployUserId());
        assertThrows(IllegalArgumentException.class, () -> validated("updateDeployUserId", "NOUSER1"));
        assertFalse(validated("updateDeployUserId", "none").useDeployTime());
        var agent = validated("updateDeployUserId", "agent id");
        assertTrue(agent.useDeployTime());
        assertEquals("", agent.getDeployUserId());
    }

    @Test
    void validatesHfsInputs() throws Exception {
        // hfsTargetDir is empty by default, which getValidatedInputs accepts but validateHFSInputs
        // refuses.
        assertThrows(MissingInputException.class, () -> validated().validateHFSInputs());
        // Backup together with deleting the current contents is refused for an incremental version
        // but passes for the default full one.
        assertThrows(InvalidInputException.class, () -> validated("versionType", "INCREMENTAL", "hfsTargetDir", "/bin,/u/bin",
                "doBackup", "true", "deleteCurrentContents", "true").validateHFSInputs());
        validated("hfsTargetDir", "/bin,/u/bin", "doBackup", "true", "deleteCurrentContents", "true").validateHFSInputs();
    }
}
