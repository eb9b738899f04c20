/*
 * An IOException subtype, so callers that catch IOException also catch it, and it carries only a
 * message.
 */
package com.ibm.urbancode.zos.zinventory;

import java.io.IOException;

/**
 * A zInventory request the server refused or could not complete.
 */
public class ZInventoryException extends IOException {

    public ZInventoryException(String message) {
        super(message);
    }
}
