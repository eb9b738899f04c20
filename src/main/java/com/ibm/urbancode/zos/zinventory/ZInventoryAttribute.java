/*
 * Lists the JSON keys for zInventory entries in two spellings. The hyphenated keys are used in the
 * request payload and the merged data. The underscore keys under the REMOTE_ prefix match them one
 * to one.
 */
package com.ibm.urbancode.zos.zinventory;

public class ZInventoryAttribute {

    static final String NAME = "name";
    static final String INPUTS = "inputs";
    static final String OPERATION_TYPE = "operation-type";
    static final String OPERATION_TYPE_DELETE = "DELETE";
    static final String OPERATION_TYPE_DEPLOY = "DEPLOY";
    static final String DEPLOY_TYPE = "deploy-type";
    static final String TARGET_TYPE = "target-type";
    static final String TARGET = "target";
    static final String DEPLOY_TIME = "deploy-time";
    static final String REMOTE_NAME = "file_name";
    /**
     * The same key serves both spellings, since inputs contains no hyphen.
     */
    static final String REMOTE_INPUTS = INPUTS;
    static final String REMOTE_OPERATION_TYPE = "operation_type";
    static final String REMOTE_DEPLOY_TYPE = "deploy_type";
    static final String REMOTE_TARGET_TYPE = "target_type";
    static final String REMOTE_TARGET = "target";
    static final String REMOTE_DEPLOY_TIME = "deploy_time";

    private ZInventoryAttribute() {
        /* empty */
    }
}
