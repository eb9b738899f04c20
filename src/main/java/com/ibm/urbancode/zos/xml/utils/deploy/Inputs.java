/*
 * One inputs element: its url and the input elements the parser adds to the live list, in document
 * order.
 */
package com.ibm.urbancode.zos.xml.utils.deploy;

import java.util.ArrayList;
import java.util.List;

/**
 * The build inputs of a container or a resource; the url is "" when absent.
 */
public class Inputs {

    private final String url;
    private final List<Input> inputs = new ArrayList<>();

    Inputs(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public List<Input> getInputs() {
        return inputs;
    }
}
