/*
 * Fetches the package.zip and packageManifest.xml artifacts of one component version into a local
 * working directory. downloadVersion resolves the version's UUID and builds and starts a
 * CodestationClient from environment variables. It then replaces the Log4j configuration, runs a
 * Download task limited to the two file names, and stops the client. getCodestationClient chooses
 * between the main server URL and a separate codestation URL, and getHttpClientBuilder2 applies
 * the proxy only on the main-server route. The getenv, parseInt and parseBoolean helpers turn
 * blank or missing variables into null, 0 and false.
 */
package com.torrotix.air.plugin.command.version.creation;

import com.ibm.jzos.ZUtil;
import com.ibm.uclab.csrepl.client.CodestationClient;
import com.ibm.uclab.csrepl.client.ops.Download;
import com.ibm.uclab.csrepl.http.HttpClientWrapper;
import com.ibm.urbancode.zos.common.util.UdClientHelper;
import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder2;
import com.torrotix.commons.httpcomponentsutil.HttpClientPackage;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

/**
 * Downloads the package.zip and packageManifest.xml files of a component version.
 */
public class VersionDownloader {
    
    public static void downloadVersion(String componentName, String sourceVersion, String workDir) throws Exception {
        // The version id is looked up before any client exists, so an unknown component or version
        // fails without leaving a started client behind.
        UUID sourceVersionId = UdClientHelper.getVersionId(componentName, sourceVersion);
        
        CodestationClient codestationClient = getCodestationClient();

        configureLogging();

        System.out.println("Artifact source: " + codestationClient.getUrl());

        Download downloadTask = new Download(codestationClient, 
                                             new File(workDir),
                                             sourceVersionId);
        downloadTask.setIncludes(getFilesToDownload());
        // Files are written in the platform default encoding reported by ZUtil, not the JVM's
        // default charset.
        downloadTask.setOutputCharset(Charset.forName(ZUtil.getDefaultPlatformEncoding()));

        // The finally block stops the client even when the download throws, and the exception
        // still reaches the caller.
        try {
            downloadTask.run();
        } finally {
            codestationClient.stop();
        }

        System.out.println();
    }

    /**
     * Replaces the Log4j configuration for the whole process. Messages print bare to stdout, the
     * root logger shows only WARN and above, wire content logging is off, and the csrepl client
     * logs at INFO so its download messages appear.
     */
    private static void configureLogging() {
        ConfigurationBuilder<BuiltConfiguration> builder = 
            ConfigurationBuilderFactory.newConfigurationBuilder();
        
        AppenderComponentBuilder consoleAppenderBuilder = builder
            .newAppender("STDOUT", "Console")
            .addAttribute("target", ConsoleAppender.Target.SYSTEM_OUT)
            .add(builder
                .newLayout("PatternLayout")
                .addAttribute("pattern", "%m%n"));
        builder.add(consoleAppenderBuilder);
        
        builder.add(builder.newRootLogger(Level.WARN)
            .add(builder.newAppenderRef("STDOUT")));
        
        builder.add(builder.newLogger("httpclient.wire.content", Level.OFF));
        builder.add(builder.newLogger("com.ibm.uclab.csrepl.client", Level.INFO));

        Configurator.reconfigure(builder.build());
    }

    private static CodestationClient getCodestationClient() {
        String mainServerUrl = System.getenv("AH_WEB_URL");
        
        String proxyHost = getenv("PROXY_HOST");
        int proxyPort = parseInt(getenv("PROXY_PORT"));

        String codestationUrl = getenv("CODESTATION_URL");
        boolean codestationUseProxy = parseBoolean(getenv("CODESTATION_USE_PROXY"));
        boolean verifyCerts = parseBoolean(getenv("UC_TLS_VERIFY_CERTS"));
        // Example: with CODESTATION_URL unset this is true and AH_WEB_URL is used. With
        // CODESTATION_URL set and CODESTATION_USE_PROXY=true it is also true. With CODESTATION_URL
        // set and the flag false or unset, the codestation URL is contacted directly.
        boolean useMainServer = codestationUrl == null || codestationUseProxy;

        HttpClientBuilder2 builder = getHttpClientBuilder2(
                proxyHost, 
                useMainServer,
                proxyPort, 
                verifyCerts);

        String url = codestationUrl;
        if (useMainServer) {
            url = mainServerUrl;
        }
        
        // remove trailing '/'
        url = parseServerUrl(url);

        HttpClientPackage httpClient = builder.buildClientPackage();
        
        HttpClientWrapper wrapper = new HttpClientWrapper(httpClient);
        // Longer timeouts than the wrapper's defaults
        wrapper.setTimeout(60000, 300000);

        CodestationClient csc = new CodestationClient(url, wrapper);
        csc.start();

        return csc;
    }

    private static HttpClientBuilder2 getHttpClientBuilder2(
            String proxyHost, 
            boolean useMainServer, 
            int proxyPort, 
            boolean verifyCerts) {
        HttpClientBuilder2 builder = new HttpClientBuilder2();
        // A direct codestation connection never uses the proxy, and an unset PROXY_PORT arrives
        // here as 0.
        if (proxyHost != null && useMainServer) {
            builder.setProxyHost(proxyHost);
            builder.setProxyPort(proxyPort);
        }
        // A fixed user name is sent with the agent's auth token as password, preemptively rather
        // than after a challenge.
        builder.setUsername("PasswordIsAuthToken");
        builder.setPassword(UdClientHelper.AUTH_TOKEN);
        // Certificates are checked only when UC_TLS_VERIFY_CERTS parses as true; otherwise all
        // certificates are trusted.
        builder.setTrustAllCerts(!verifyCerts);
        builder.setPreemptiveAuthentication(true);
        return builder;
    }

    private static List<String> getFilesToDownload() {
        return Arrays.asList(
                "package.zip", 
                "packageManifest.xml");
    }

    private static String parseServerUrl(String url) {
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    private static int parseInt(String value) {
        if (value == null) {
            return 0;
        }
        // Spaces are trimmed first, so " 8080 " gives 8080; non-numeric text throws
        // NumberFormatException.
        return Integer.parseInt(value.trim());
    }

    private static String getenv(String key) {
        String value = System.getenv(key);
        // Empty or whitespace-only values count as unset, so callers need only a null check.
        if (StringUtils.isBlank(value)) {
            return null;
        }
        return value.trim();
    }

    private static boolean parseBoolean(String value) {
        return (value != null && Boolean.parseBoolean(value.trim()));
    }
}
