package com.ibm.team.enterprise.deployment.hfs;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Its own class, so its own JVM: generateDeltaDeployedXmlFile turns the backup off for good.
 */
class BackupFilesTaskDeltaOnlyTest {

    @Test
    void recordsTheDeltaWithoutArchive(@TempDir Path dir) throws Exception {
        String workDir = BackupFilesTaskTest.workDir(dir, false);
        BackupFilesTask.generateDeltaDeployedXmlFile(false, workDir);
        BackupFilesTaskTest.assertDeltaDeployed(workDir);
        assertFalse(Files.exists(dir.resolve("backup.zip")));
    }
}
