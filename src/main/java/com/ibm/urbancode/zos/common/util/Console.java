/*
 * Static, stateless helper that writes every line unchanged to System.out, followed by the
 * platform line separator.
 */
package com.ibm.urbancode.zos.common.util;

/**
 * Output of the step's process, as the step log shows it.
 */
public class Console {

    private Console() {
        /* empty */
    }

    /**
     * Prints the line to standard output.
     */
    public static void printProcessOutput(String line) {
        System.out.println(line);
    }
}
