/*
 * Parses the HFS mapping text with DatasetMapper's rule helpers into two ordered maps. Each map
 * goes from a source directory, either exact or as a regular expression, to a single target
 * directory.
 */
package com.torrotix.air.plugin.command.version.mappings;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The HFS mapping input: one rule a line, a source directory and its target directory. Sources
 * with a '*' are kept as regular expressions, in the order they are written.
 */
public class HfsMapper {

    private final Map<String, String> srcTargetMapWithoutRegEx = new LinkedHashMap<>();
    private final Map<String, String> srcTargetMapWithRegEx = new LinkedHashMap<>();

    public HfsMapper(String mapping) {
        for (List<String> rule : DatasetMapper.rules(mapping)) {
            String source = rule.get(0);
            if (DatasetMapper.isWildcard(source)) {
                // Only the first target of a rule is kept. A later rule with the same source
                // replaces the earlier target rather than adding to it.
                srcTargetMapWithRegEx.put(DatasetMapper.toRegEx(source), rule.get(1));
            } else {
                srcTargetMapWithoutRegEx.put(source, rule.get(1));
            }
        }
    }

    public Map<String, String> getSrcTargetMapWithoutRegEx() {
        return srcTargetMapWithoutRegEx;
    }

    public Map<String, String> getSrcTargetMapWithRegEx() {
        return srcTargetMapWithRegEx;
    }
}
