/*
 * Parses the dataset mapping text into two ordered maps from source to a set of targets. One map
 * holds exact names and the other holds '*' patterns already turned into regular expressions. The
 * static helpers rules, isWildcard and toRegEx are shared with HfsMapper, so a change to the rule
 * syntax changes both mappings.
 */
package com.torrotix.air.plugin.command.version.mappings;

import static com.ibm.urbancode.zos.common.util.DeploymentConstants.MAPPING_RULER_DELIMITER;

import com.torrotix.air.plugin.exceptions.InvalidInputException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The dataset mapping input: one rule a line, a source and its targets. A source on several lines
 * gathers the targets of all of them. Sources with a '*' are kept as regular expressions, in the
 * order they are written.
 */
public class DatasetMapper {

    private static final String WILDCARD = "*";

    /**
     * Insertion-ordered maps and sets keep sources and targets in the order they are written, and
     * a target repeated for a source is stored once.
     */
    private final Map<String, Set<String>> srcTargetMapWithoutRegEx = new LinkedHashMap<>();
    private final Map<String, Set<String>> srcTargetMapWithRegEx = new LinkedHashMap<>();

    public DatasetMapper(String mapping) {
        for (List<String> rule : rules(mapping)) {
            String source = rule.get(0);
            Map<String, Set<String>> map = isWildcard(source) ? srcTargetMapWithRegEx : srcTargetMapWithoutRegEx;
            // Two lines with source APP.* and targets X, then Y, share one regex key and end up
            // with the targets [X, Y].
            map.computeIfAbsent(isWildcard(source) ? toRegEx(source) : source, key -> new LinkedHashSet<>())
               .addAll(rule.subList(1, rule.size()));
        }
    }

    /**
     * Splits the mapping into rules of trimmed entries, skipping blank lines. A rule must name a
     * source and at least one target.
     */
    static List<List<String>> rules(String mapping) {
        List<List<String>> rules = new ArrayList<>();
        // \R splits on any line break, so CRLF input works as well as LF.
        for (String line : mapping.split("\\R")) {
            if (line.isBlank()) {
                continue;
            }
            // The delimiter is quoted so it splits literally, and empty entries are dropped, so a
            // trailing or doubled delimiter adds no empty target.
            List<String> entries = Arrays.stream(line.split(Pattern.quote(MAPPING_RULER_DELIMITER)))
                                         .map(String::trim)
                                         .filter(entry -> !entry.isEmpty())
                                         .collect(Collectors.toList());
            if (entries.size() < 2) {
                throw new InvalidInputException("Mapping rule '" + line.trim() + "' has no target.");
            }
            rules.add(entries);
        }
        return rules;
    }

    static boolean isWildcard(String source) {
        return source.contains(WILDCARD);
    }

    /**
     * '*' matches any run of characters; everything else matches literally.
     */
    static String toRegEx(String source) {
        // The -1 limit keeps empty pieces at the ends. *.LOAD splits into "" and ".LOAD", which
        // gives .*\Q.LOAD\E, and a lone * gives .*.
        return Arrays.stream(source.split(Pattern.quote(WILDCARD), -1))
                     .map(part -> part.isEmpty() ? part : Pattern.quote(part))
                     .collect(Collectors.joining(".*"));
    }

    public Map<String, Set<String>> getSrcTargetMapWithoutRegEx() {
        return srcTargetMapWithoutRegEx;
    }

    public Map<String, Set<String>> getSrcTargetMapWithRegEx() {
        return srcTargetMapWithRegEx;
    }
}
