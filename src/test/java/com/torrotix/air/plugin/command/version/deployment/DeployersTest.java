/*
 * Runs NewPackageFormatDeployer and OldPackageFormatDeployer on a work directory built by deploy()
 * and matches the TSO command they print. The version 2 exec gets the dataset properties file, and
 * the version 1 exec gets the sysout class instead. Both get a generated temporary dataset name
 * and the unit and volume from the agent's installed.properties.
 */
package com.torrotix.air.plugin.command.version.deployment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeployersTest {

    /**
     * Lets the lambdas passed to deploy() throw checked exceptions, which Runnable would not
     * allow.
     */
    interface Deployment {
        void run() throws Exception;
    }

    /**
     * Written once for the class; SYSDA, VOL001 and H come back in the expected commands.
     */
    @BeforeAll
    static void agent() throws Exception {
        Path conf = Files.createDirectories(Path.of(System.getenv("AGENT_HOME"), "conf", "agent"));
        Files.writeString(conf.resolve("installed.properties"), "temp.unit=SYSDA\ntemp.volser=VOL001\nsysout.class=H\n");
    }

    /**
     * Deploys a working directory with a PDS, a sequential dataset and a directory, and returns
     * what the deployment printed.
     */
    private static String deploy(Path dir, Deployment deployment) throws Exception {
        Files.createDirectories(dir.resolve("pkg/bin"));
        Files.writeString(dir.resolve("pkg/bin/run.sh"), "echo hi");
        new ProcessBuilder("tar", "cf", dir.resolve("package.zip").toString(), "-C", dir.resolve("pkg").toString(), "bin")
                .start().waitFor();
        Files.writeString(dir.resolve("packageManifest_deploy.xml"), "<manifest version=\"1.0.3\" type=\"FULL\">"
                + "<container name=\"APP.LOAD\" type=\"PDS\"><property name=\"RECFM\" value=\"U\"/>"
                + "<resource name=\"P1\"/></container><container name=\"APP.PARM\" type=\"SEQUENTIAL\"/>"
                + "<container name=\"bin\" type=\"DIRECTORY\"><resource name=\"run.sh\"/></container></manifest>");
        // The finally restores the console, so a deploy that throws still leaves System.out as it
        // was.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            deployment.run();
        } finally {
            System.setOut(console);
        }
        // The archive must be unpacked into the same directory, and DeployManifestMvs.xml written
        // there.
        assertEquals("echo hi", Files.readString(dir.resolve("bin/run.sh")));
        assertTrue(Files.readString(dir.resolve("DeployManifestMvs.xml")).contains("name=\"APP.PARM\""));
        return printed.toString();
    }

    @Test
    void newFormatRunsTheVersion2Exec(@TempDir Path dir) throws Exception {
        String printed = deploy(dir, () -> new NewPackageFormatDeployer(true, "USER.TMP", dir.toString(), true, "ROOT")
                .deploy("stubs/bin"));
        assertTrue(Files.readString(dir.resolve("datasetProperties.xml")).contains("name=\"RECFM\" value=\"U\""));
        // The temporary dataset name ends in T and seven digits that change per run, so only that
        // part is a regular expression and the rest is quoted literally. The last two arguments
        // sit together with no space, as "true""ROOT".
        assertTrue(Pattern.compile(Pattern.quote("<TSO-CMD>EX '" + System.getenv("PLUGIN_HOME") + "/rexx/deploymentV2.rexx' '\""
                + dir + "/DeployManifestMvs.xml\" \"" + dir + "/containerMapper.xml\" \"" + dir + "/datasetProperties.xml\" \"true\" \"")
                + "USER\\.TMP\\.RECEIVE\\.T\\d{7}" + Pattern.quote("\" \"" + dir + "\" \"SYSDA\" \"VOL001\" \"true\"\"ROOT\"'"))
                .matcher(printed).find(), printed);
    }

    @Test
    void oldFormatRunsTheVersion1ExecAndFailsWithoutGateway(@TempDir Path dir) throws Exception {
        String mapper = dir + "/containerMapper.xml";
        String printed = deploy(dir, () -> new OldPackageFormatDeployer(false, "USER.TMP", "stubs/bin", false, "")
                .deploy(dir + "/packageManifest_deploy.xml", mapper, dir.toString()));
        // Same shape for version 1: there is no datasetProperties.xml argument, the sysout class H
        // follows the work directory, and the last argument is empty.
        assertTrue(Pattern.compile(Pattern.quote("/rexx/deploymentV1.rexx' '\"" + dir + "/DeployManifestMvs.xml\" \"" + mapper
                + "\" \"false\" \"") + "USER\\.TMP\\.RECEIVE\\.T\\d{7}"
                + Pattern.quote("\" \"" + dir + "\" \"H\" \"SYSDA\" \"VOL001\" \"false\"\"\"'")).matcher(printed).find(), printed);

        // The same deployer, given the work directory as gateway path, where no gateway exists,
        // throws.
        assertThrows(Exception.class, () -> new OldPackageFormatDeployer(false, "USER.TMP", dir.toString(), false, "")
                .deploy(dir + "/packageManifest_deploy.xml", mapper, dir.toString()));
    }
}
