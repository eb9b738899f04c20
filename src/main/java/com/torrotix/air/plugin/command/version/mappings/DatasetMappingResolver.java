/*
 * Maps each dataset container name to its set of targets using the mapper's rules, and reports all
 * unmapped names together. resolve first looks for an exact key in the plain map. Only when that
 * fails does it ask getTargetsMapped to test the regex keys one by one. Names with no match are
 * collected and raise a single IllegalArgumentException after the loop, so a caller gets either a
 * complete map or an exception.
 */
package com.torrotix.air.plugin.command.version.mappings;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DatasetMappingResolver {

    private DatasetMappingResolver() {
    }

    public static Map<String, Set<String>> resolve(DatasetMapper mapper,
            Collection<String> packageContainers) {
        Map<String, Set<String>> srcTargetMapWithoutRegEx = mapper
                .getSrcTargetMapWithoutRegEx();
        Map<String, Set<String>> srcTargetMapWithRegEx = mapper
                .getSrcTargetMapWithRegEx();

        Map<String, Set<String>> resolvedMap = new HashMap<>();
        StringBuilder unresolvedContainers = new StringBuilder();

        for (String packageContainer : packageContainers) {
            // Exact keys take priority over regex keys: a name present in the plain map uses its
            // targets there even when a pattern would also match it.
            if (srcTargetMapWithoutRegEx.containsKey(packageContainer)) {
                resolvedMap.put(packageContainer, srcTargetMapWithoutRegEx.get(packageContainer));
                continue;
            }
            var mappedTargets = getTargetsMapped(packageContainer, srcTargetMapWithRegEx);
            // An empty set counts as unresolved here, whether no pattern matched or the matching
            // pattern maps to an empty set.
            if (mappedTargets.isEmpty()) {
                // Each name is prefixed with a line separator so it lands on its own line in the
                // message; an empty input collection gives an empty map and no exception.
                unresolvedContainers.append(System.lineSeparator()).append(packageContainer);
                continue;
            }
            resolvedMap.put(packageContainer, mappedTargets);
        }
        var unresolvedDatasets = unresolvedContainers.toString();
        if (!unresolvedDatasets.isEmpty()) {
            throw new IllegalArgumentException("Missing mapping rules for below MVS datasets : "
                    + unresolvedDatasets);
        }
        return resolvedMap;
    }

    private static Set<String> getTargetsMapped(String sourceContainer,
            Map<String, Set<String>> srcTargetMapWithWildcard) {
        for (String sourceWithRegEx : srcTargetMapWithWildcard.keySet()) {
            // String.matches needs the pattern to cover the whole name, so PROD\..* matches
            // PROD.LOAD but not TEST.PROD.LOAD. The first matching key in the map's iteration
            // order wins, and a malformed pattern throws PatternSyntaxException.
            if (sourceContainer.matches(sourceWithRegEx)) {
                return srcTargetMapWithWildcard.get(sourceWithRegEx);
            }
        }
        return new HashSet<>();
    }
}
