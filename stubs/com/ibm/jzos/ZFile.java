package com.ibm.jzos;

/**
 * Stand-in for the z/OS Java toolkit's dataset class, which exists only on z/OS. Only the member
 * this project calls.
 */
public final class ZFile {

    private static final int MAX_QUALIFIER_LENGTH = 8;

    private ZFile() {
    }

    /**
     * The user's default high-level qualifier: here the user's name in upper case, at most 8
     * characters.
     */
    public static String getDefaultHLQ() {
        String user = System.getProperty("user.name").toUpperCase();
        return user.substring(0, Math.min(MAX_QUALIFIER_LENGTH, user.length()));
    }
}
