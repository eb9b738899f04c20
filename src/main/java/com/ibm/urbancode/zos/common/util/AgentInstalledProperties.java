/*
 * Lazily loads one Properties file from the agent's home on the first getInstance call and serves
 * three string settings from it. The path comes from the AGENT_HOME environment variable. A read
 * failure surfaces as an UncheckedIOException from that first call.
 */
package com.ibm.urbancode.zos.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * The agent's installed properties, read once from AGENT_HOME/conf/agent/installed.properties. A
 * key that the file lacks reads as an empty value.
 */
public final class AgentInstalledProperties {

    /**
     * Set only after a successful load, so if loading throws it stays null and the next call tries
     * again.
     */
    private static AgentInstalledProperties instance;

    private final Properties properties = new Properties();

    private AgentInstalledProperties(Path file) {
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the agent's installed properties " + file, e);
        }
    }

    /**
     * Synchronized, so concurrent first calls load the file only once and all see the same
     * instance.
     */
    public static synchronized AgentInstalledProperties getInstance() {
        if (instance == null) {
            // Paths.get throws NullPointerException when AGENT_HOME is unset, before any file is
            // opened.
            instance = new AgentInstalledProperties(
                    Paths.get(System.getenv("AGENT_HOME"), "conf", "agent", "installed.properties"));
        }
        return instance;
    }

    public String getTempUnit() {
        // The default "" means callers get an empty string, never null, for a missing key.
        return properties.getProperty("temp.unit", "");
    }

    public String getTempVolser() {
        return properties.getProperty("temp.volser", "");
    }

    public String getSysoutClass() {
        return properties.getProperty("sysout.class", "");
    }
}
