/*
 * Plain enum with three constants, and valueOf accepts only these exact upper-case names.
 */
package com.ibm.team.enterprise.automation.common;

/**
 * The kinds of component version.
 */
public enum VersionType {
    FULL, INCREMENTAL, LINKED
}
