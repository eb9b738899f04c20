/*
 * Resolves each HFS directory name to a single target directory. It checks the exact keys of the
 * mapper's plain map first and only then tests its regex keys in turn. Unmapped names are
 * collected and reported together in one IllegalArgumentException after every name has been tried,
 * so a map is returned only when all names resolve.
 */
package com.torrotix.air.plugin.command.version.mappings;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class HfsMappingResolver {

    private HfsMappingResolver() {
    }

    public static Map<String, String> resolve(HfsMapper mapper,
            Collection<String> packageContainers) {
        Map<String, String> srcTargetMapWithoutRegEx = mapper
                .getSrcTargetMapWithoutRegEx();
        Map<String, String> srcTargetMapWithRegEx = mapper
                .getSrcTargetMapWithRegEx();

        Map<String, String> resolvedMap = new HashMap<>();
        StringBuilder unresolvedContainers = new StringBuilder();

        for (String packageContainer : packageContainers) {
            // An exact key takes priority, even when some regex key would also match the same
            // directory.
            if (srcTargetMapWithoutRegEx.containsKey(packageContainer)) {
                resolvedMap.put(packageContainer, srcTargetMapWithoutRegEx.get(packageContainer));
                continue;
            }
            var mappedTarget = getTargetContainer(packageContainer, srcTargetMapWithRegEx);
            if (mappedTarget.isPresent()) {
                resolvedMap.put(packageContainer, mappedTarget.get());
                continue;
            }
            // Reached only when neither map gave a target; the leading line separator puts each
            // unmapped directory on its own line of the message.
            unresolvedContainers.append(System.lineSeparator()).append(packageContainer);
        }
        var unresolvedHfsContainers = unresolvedContainers.toString();
        if (unresolvedHfsContainers.isEmpty()) {
            return resolvedMap;
        }
        throw new IllegalArgumentException(
                "Missing mapping rules for below HFS directories: " + unresolvedHfsContainers);
    }

    private static Optional<String> getTargetContainer(String sourceContainer,
            Map<String, String> srcTargetMapWithWildcard) {
        for (String sourceWithRegEx : srcTargetMapWithWildcard.keySet()) {
            // The pattern must match the whole directory name, so /u/app/.* matches /u/app/bin but
            // not /x/u/app/bin. The first matching key in the map's iteration order is used.
            if (sourceContainer.matches(sourceWithRegEx)) {
                return Optional.of(srcTargetMapWithWildcard.get(sourceWithRegEx));
            }
        }
        return Optional.empty();
    }
}
