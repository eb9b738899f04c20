/*
 * Tells the two HFS mapping formats apart by whether the mapping delimiter appears, and rewrites
 * the old format as a single wildcard rule.
 */
package com.torrotix.air.plugin.inputs;

import static com.ibm.urbancode.zos.common.util.DeploymentConstants.MAPPING_RULER_DELIMITER;

/**
 * The HFS mapping input is either the old format, one target directory for every directory, or
 * the new one, rules of a source and a target separated by the mapping delimiter.
 */
public final class HfsMappingHelper {

    private static final String EVERY_DIRECTORY = "*";

    private HfsMappingHelper() {
    }

    public static boolean hasCommaSeparatedMapping(String hfsTargetDir) {
        return hfsTargetDir.contains(MAPPING_RULER_DELIMITER);
    }

    /**
     * Turns an old-format directory into one rule mapping every directory to it. Rules and an
     * empty input are returned as they are.
     */
    public static String determineMapping(String hfsTargetDir) {
        if (hfsTargetDir.isEmpty() || hasCommaSeparatedMapping(hfsTargetDir)) {
            return hfsTargetDir;
        }
        // For example, /u/bin becomes '*', then the delimiter, then /u/bin. HfsMapper turns that
        // '*' into .*, so the rule matches every directory.
        return EVERY_DIRECTORY + MAPPING_RULER_DELIMITER + hfsTargetDir;
    }
}
