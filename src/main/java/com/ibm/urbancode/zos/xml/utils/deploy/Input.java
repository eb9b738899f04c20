/*
 * Immutable value of one input element: name, version, url and compile type, set only at
 * construction.
 */
package com.ibm.urbancode.zos.xml.utils.deploy;

/**
 * One build input; the url is "" when absent.
 */
public class Input {

    private final String name;
    private final String version;
    private final String url;
    private final String compileType;

    /**
     * Package-private, so only code in this package such as the manifest parser creates inputs.
     * name, version and compileType stay null when their attributes are absent.
     */
    Input(String name, String version, String url, String compileType) {
        this.name = name;
        this.version = version;
        this.url = url;
        this.compileType = compileType;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    public String getCompileType() {
        return compileType;
    }
}
