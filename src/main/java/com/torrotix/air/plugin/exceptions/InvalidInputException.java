/*
 * Unchecked, so parsing code such as the mapping rules can throw it without a throws clause.
 */
package com.torrotix.air.plugin.exceptions;

/**
 * An input of a step has a value that the step cannot use.
 */
public class InvalidInputException extends RuntimeException {

    public InvalidInputException(String message) {
        super(message);
    }
}
