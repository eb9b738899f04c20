/*
 * Runs the deploy command end to end. Setup writes the agent's installed.properties under
 * AGENT_HOME and builds two versions of component APP whose manifests differ only in format. It
 * serves them from DeploymentServer on the port of AH_WEB_URL, checking the DS_AUTH_TOKEN token.
 * deploy() stores the inputs as a properties file, runs DeployPackageCommand on it and returns
 * what it printed. The tests then check the work/APP/<version> directory, the exec path in the
 * output and the DEPLOY rows left in the inventory.
 */
package com.torrotix.air.plugin.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.urbancode.zos.xml.utils.deploy.ContainerMap;
import com.ibm.urbancode.zos.zinventory.ZInventoryHttpService;
import com.sun.net.httpserver.HttpServer;
import com.torrotix.air.plugin.exceptions.MissingInputException;
import com.torrotix.air.plugin.inputs.DeployPackageInputsTest;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.DeploymentServer;

class DeployPackageCommandTest {

    @TempDir
    Path dir;
    /**
     * Started before every test and stopped after it, so each test can bind the same port again.
     */
    private HttpServer server;

    @BeforeEach
    void serveVersions() throws Exception {
        // Path.of throws NullPointerException when AGENT_HOME is unset; DeployersTest shows the
        // unit and sysout class from this file reaching the exec command.
        Path conf = Files.createDirectories(Path.of(System.getenv("AGENT_HOME"), "conf", "agent"));
        Files.writeString(conf.resolve("installed.properties"), "temp.unit=SYSDA\nsysout.class=H\n");
        Files.createDirectories(dir.resolve("pkg/bin"));
        // The package says echo new and the current target says echo old, so reading run.sh
        // afterwards tells which one landed in the work directory.
        Files.writeString(dir.resolve("pkg/bin/run.sh"), "echo new");
        Files.createDirectories(dir.resolve("u/bin"));
        Files.writeString(dir.resolve("u/bin/run.sh"), "echo old");
        for (String version : new String[] {"new", "old"}) {
            Path versionDir = Files.createDirectories(dir.resolve("versions/APP/" + version));
            // Both versions get the same tar archive of pkg/bin, stored under the name
            // package.zip.
            new ProcessBuilder("tar", "cf", versionDir + "/package.zip", "-C", dir + "/pkg", "bin").start().waitFor();
            // The format attribute is the version's own name, so version new has format new and
            // old has format old; the tests show this picks deploymentV2.rexx or
            // deploymentV1.rexx.
            Files.writeString(versionDir.resolve("packageManifest.xml"), "<manifest version=\"1.0.3\" type=\"FULL\" format=\""
                    + version + "\"><container name=\"APP.LOAD\" type=\"PDS\"><resource name=\"PROG1\"/></container>"
                    + "<container name=\"APP.PARM\" type=\"SEQUENTIAL\"/>"
                    + "<container name=\"bin\" type=\"DIRECTORY\"><resource name=\"run.sh\"/></container></manifest>");
        }
        // Files are served from versions/<component>/<version>/; URI.getPort gives -1 when
        // AH_WEB_URL names no port.
        server = DeploymentServer.start(URI.create(System.getenv("AH_WEB_URL")).getPort(), dir.resolve("versions").toFile(),
                System.getenv("DS_AUTH_TOKEN"));
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    /**
     * Writes the pairs, over the defaults of DeployPackageInputsTest.inputs, to deploy.properties,
     * since DeployPackageCommand.deploy takes a file path. The finally restores the console even
     * when the deploy throws.
     */
    private String deploy(String... inputs) throws Exception {
        Path file = dir.resolve("deploy.properties");
        try (OutputStream out = Files.newOutputStream(file)) {
            DeployPackageInputsTest.inputs(inputs).store(out, null);
        }
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            DeployPackageCommand.deploy(file.toString());
        } finally {
            System.setOut(console);
        }
        return printed.toString();
    }

    /**
     * Deploys APP with backup into dir/work; ispfGatewayPath is relative, so it resolves against
     * the directory the tests run from.
     */
    private String[] inputs(String version, String pdsMapping, String hfsTargetDir) {
        return new String[] {"componentName", "APP", "versionName", version, "deployBasePath", dir + "/work", "doBackup", "true",
            "pdsMapping", pdsMapping, "hfsTargetDir", hfsTargetDir, "ispfGatewayPath", "stubs/bin"};
    }

    @Test
    void deploysAVersionAndRecordsItInTheInventory() throws Exception {
        // Validation upper-cases the rules; APP.PARM matches app.* and its own exact rule but gets
        // only PROD.PARM, as exact rules shut out wildcards in MappingResolverTest.
        String printed = deploy(inputs("new", "app.*, prod.load\napp.parm, prod.parm", "/bin, " + dir + "/u/bin"));
        Path work = dir.resolve("work/APP/new");
        assertTrue(printed.contains("/rexx/deploymentV2.rexx"), printed);
        var datasets = ContainerMap.from(work + "/containerMapper.xml");
        assertEquals(List.of("PROD.LOAD"), datasets.getTargets("APP.LOAD"));
        assertEquals(List.of("PROD.PARM"), datasets.getTargets("APP.PARM"));
        assertEquals(List.of(dir + "/u/bin"), ContainerMap.from(work + "/containerMapperHFS.xml").getTargets("/bin"));
        assertEquals("echo new", Files.readString(work.resolve("bin/run.sh")));
        // u/bin already holds run.sh from setup, and bin is listed among the updated containers.
        assertTrue(Files.readString(work.resolve("deltaDeployed.xml")).contains("<updated><container name=\"bin\""));
        assertTrue(Files.exists(work.resolve("backup.zip")));
        // Three DEPLOY rows, as many as the manifest has containers.
        JSONArray inventory = new JSONArray(ZInventoryHttpService.searchDataInZInventoryTable("{\"operation-type\":\"DEPLOY\"}"));
        assertEquals(3, inventory.length());
    }

    @Test
    void deploysAnOldFormatVersionWithTheOneDirectoryInput() throws Exception {
        String printed = deploy(inputs("old", "APP.*, PROD.LOAD", dir + "/u"));
        assertTrue(printed.contains("/rexx/deploymentV1.rexx"), printed);
        assertTrue(Files.exists(dir.resolve("work/APP/old/backup.zip")));
    }

    @Test
    void stopsBeforeDeployingOnBadInputs() throws Exception {
        // This mapping has no rule for APP.PARM, so resolution throws, and it does so before
        // DeployManifestMvs.xml is written.
        assertThrows(IllegalArgumentException.class, () -> deploy(inputs("new", "APP.LOAD, PROD.LOAD", "/u")));
        assertFalse(Files.exists(dir.resolve("work/APP/new/DeployManifestMvs.xml")));
        // Only componentId is overridden, to empty, so the inputs are refused; the empty inventory
        // search below shows that neither failure recorded anything.
        assertThrows(MissingInputException.class, () -> deploy("componentId", ""));
        assertEquals("[]", ZInventoryHttpService.searchDataInZInventoryTable("{}"));
    }
}
