/*
 * Static checks on deploy inputs. Most checks throw MissingInputException or InvalidInputException
 * naming the input. doesUserExists instead returns a boolean and runs an external TSO command.
 */
package com.torrotix.air.plugin.inputs;

import com.torrotix.air.plugin.exceptions.InvalidInputException;
import com.torrotix.air.plugin.exceptions.MissingInputException;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

public final class InputsValidator {
    /**
     * A prefix of 17 characters passes; 18 or more is rejected.
     */
    private static final int MAX_LENGTH_FOR_DSN_PREFIX = 17;
    /**
     * One to eight letters, digits or the characters #, $ and @, and matches() requires the whole
     * id to fit.
     */
    private static final Pattern USER_ID_PATTERN = Pattern.compile("[A-Za-z0-9#$@]{1,8}");

    private InputsValidator() {

    }

    public static void checkIfEmpty(String inputValue, String inputName) {
        if (inputValue.isEmpty()) {
            throw new MissingInputException(inputName + " cannot be empty.");
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException for non-numeric text; zero passes, since only
     * values below zero are rejected.
     */
    public static void checkForPositiveInteger(String inputValue, String inputName) {
        int number = Integer.parseInt(inputValue);
        if (number < 0) {
            throw new InvalidInputException(inputName + " must be a positive integer");
        }
    }

    public static boolean doesUserExists(String userid) throws IOException, InterruptedException  {
        // An id that fails the pattern returns false before any process starts, so only a plain
        // token of one to eight characters reaches the command line.
        if (userid == null || !USER_ID_PATTERN.matcher(userid).matches()) {
            return false;
        }
        // Runs tsocmd LISTUSER with both outputs discarded and blocks in waitFor until it ends;
        // only exit code 0 counts as found, and start failures or interruption propagate as
        // exceptions.
        ProcessBuilder processBuilder = new ProcessBuilder("tsocmd","LISTUSER " + userid);
        processBuilder.redirectOutput(ProcessBuilder.Redirect.to(new File("/dev/null")));
        processBuilder.redirectError(ProcessBuilder.Redirect.to(new File("/dev/null")));
        int exitCode = processBuilder.start().waitFor();
        return exitCode == 0;
    }

    public static void checkDsnPrefixLength(String dsnPrefix) {
        if (dsnPrefix.length() > MAX_LENGTH_FOR_DSN_PREFIX) {
            throw new InvalidInputException("DSN Prefix '" + dsnPrefix + "' is more than "
                    + MAX_LENGTH_FOR_DSN_PREFIX + " characters.");
        }
    }
}
