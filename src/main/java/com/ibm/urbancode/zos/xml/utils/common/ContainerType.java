/*
 * Three constants, and RollbackManifest maps the manifest's type attribute onto them with valueOf.
 */
package com.ibm.urbancode.zos.xml.utils.common;

/**
 * Kinds of package container: a partitioned dataset, a sequential dataset or an HFS directory.
 */
public enum ContainerType {
    PDS, SEQUENTIAL, DIRECTORY
}
