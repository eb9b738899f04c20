/*
 * Unchecked, so input validation can throw it without declaring it.
 */
package com.torrotix.air.plugin.exceptions;

/**
 * A required input of a step is empty.
 */
public class MissingInputException extends RuntimeException {

    public MissingInputException(String message) {
        super(message);
    }
}
