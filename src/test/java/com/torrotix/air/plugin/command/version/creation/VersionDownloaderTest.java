/*
 * Checks VersionDownloader against DeploymentServer. Version app/1.0 is served from root/app/1.0,
 * and its two files must land in the work directory unchanged. A missing version, or a token the
 * server does not accept, must fail with the HTTP status in the message.
 */
package com.torrotix.air.plugin.command.version.creation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.DeploymentServer;

class VersionDownloaderTest {

    @Test
    void downloadsTheVersionFilesOrFailsClearly(@TempDir Path root, @TempDir Path work) throws Exception {
        Path version = Files.createDirectories(root.resolve("app/1.0"));
        // Compared byte for byte below, while the XML is read back in the JVM's default charset.
        byte[] zip = {'P', 'K', 3, 4, (byte) 0xff, (byte) 0xc3, 0, 10};
        String xml = "<manifest version=\"1.0\" type=\"FULL\" format=\"new\"/>\n";
        Files.write(version.resolve("package.zip"), zip);
        Files.writeString(version.resolve("packageManifest.xml"), xml);
        HttpServer server = DeploymentServer.start(URI.create(System.getenv("AH_WEB_URL")).getPort(),
                root.toFile(), System.getenv("DS_AUTH_TOKEN"));
        try {
            VersionDownloader.downloadVersion("app", "1.0", work.toString());
            assertArrayEquals(zip, Files.readAllBytes(work.resolve("package.zip")));
            assertEquals(xml, Files.readString(work.resolve("packageManifest.xml"), Charset.defaultCharset()));

            // There is no root/app/2.0, so the server answers 404, and the message must name the
            // version in quotes; the target x is never written.
            Exception e = assertThrows(Exception.class, () -> VersionDownloader.downloadVersion("app", "2.0", "x"));
            assertTrue(e.getMessage().contains("'2.0'") && e.getMessage().contains("404"), e.getMessage());
        } finally {
            // Stopped before the next server is started on the same port, which would otherwise
            // still be bound.
            server.stop(0);
        }
        // a server that takes another token refuses the agent's
        server = DeploymentServer.start(URI.create(System.getenv("AH_WEB_URL")).getPort(), root.toFile(), "other");
        try {
            Exception e = assertThrows(Exception.class, () -> VersionDownloader.downloadVersion("app", "1.0", "x"));
            assertTrue(e.getMessage().contains("401"), e.getMessage());
        } finally {
            server.stop(0);
        }
    }
}
