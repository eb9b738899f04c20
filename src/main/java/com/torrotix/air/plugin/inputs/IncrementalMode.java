/*
 * Three constants with no fields or behaviour of their own.
 */
package com.torrotix.air.plugin.inputs;

/**
 * The delta deploy modes. Inputs must spell a constant exactly.
 */
public enum IncrementalMode {
    FULL, RUNTIME, INVENTORY
}
