/*
 * Checks that generating only the delta writes the same deltaDeployed.xml as a backup run, but
 * creates no backup.zip. It also checks that executeTask on a fresh work directory still writes
 * its archive.
 */
package com.ibm.team.enterprise.deployment.hfs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupFilesTaskDeltaOnlyTest {

    @Test
    void recordsTheDeltaWithoutArchiveAndLaterRunsBackUp(@TempDir Path dir) throws Exception {
        String workDir = BackupFilesTaskTest.workDir(dir, false);
        BackupFilesTask.generateDeltaDeployedXmlFile(false, workDir);
        BackupFilesTaskTest.assertDeltaDeployed(workDir);
        assertFalse(Files.exists(dir.resolve("backup.zip")));

        // The second run builds its own fixture under later, so nothing left by the first run
        // affects it.
        String laterWorkDir = BackupFilesTaskTest.workDir(dir.resolve("later"), false);
        BackupFilesTask.executeTask(false, laterWorkDir);
        assertTrue(Files.exists(dir.resolve("later/backup.zip")));
    }
}
