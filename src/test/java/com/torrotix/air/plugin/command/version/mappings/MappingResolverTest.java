/*
 * Checks how mapping rules resolve source names to targets: DatasetMappingResolver for dataset
 * names with '*' wildcards, and HfsMappingResolver for directories in the one-directory and the
 * rule format. Names that no rule covers must raise errors.
 */
package com.torrotix.air.plugin.command.version.mappings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.air.plugin.exceptions.InvalidInputException;
import com.torrotix.air.plugin.inputs.HfsMappingHelper;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class MappingResolverTest {

    @Test
    void resolvesDatasetsByExactAndWildcardRules() {
        // Blank lines and spaces around names are ignored, and one rule may list several targets.
        var mapper = new DatasetMapper("APP.*.LOAD, PROD.LOAD\n\n APP.A.LOAD , A.LOAD, B.LOAD\nAPP.A.LOAD,C.LOAD\nAPP.*,ANY");
        var resolved = DatasetMappingResolver.resolve(mapper, List.of("APP.A.LOAD", "APP.B.LOAD", "APP.BXLOAD", "APP.C"));
        // The exact rules for APP.A.LOAD add up in rule order and keep the wildcards out;
        // APP.B.LOAD matches both wildcards but gets only PROD.LOAD, from the earlier one.
        assertEquals(List.of("A.LOAD", "B.LOAD", "C.LOAD"), List.copyOf(resolved.get("APP.A.LOAD")));
        assertEquals(Set.of("PROD.LOAD"), resolved.get("APP.B.LOAD"));
        // The dot in APP.*.LOAD is literal, so APP.BXLOAD falls through to APP.*.
        assertEquals(Set.of("ANY"), resolved.get("APP.BXLOAD"));
        assertEquals(Set.of("ANY"), resolved.get("APP.C"));
    }

    @Test
    void reportsEveryUnresolvedDatasetAndRulesWithoutTarget() {
        var error = assertThrows(IllegalArgumentException.class, () -> DatasetMappingResolver.resolve(
                new DatasetMapper("APP.LOAD,PROD.LOAD"), List.of("APP.LOAD", "X.LOAD", "Y.LOAD")));
        // Every unresolved name is reported in the one error.
        assertTrue(error.getMessage().contains("X.LOAD") && error.getMessage().contains("Y.LOAD"));
        assertTrue(assertThrows(InvalidInputException.class, () -> new DatasetMapper("A,B\nAPP.LOAD , "))
                .getMessage().contains("APP.LOAD"));
    }

    @Test
    void resolvesDirectoriesInOldAndNewFormat() {
        var old = new HfsMapper(HfsMappingHelper.determineMapping("/u/app"));
        assertEquals(Map.of("/bin", "/u/app", "/src", "/u/app"), HfsMappingResolver.resolve(old, List.of("/bin", "/src")));
        var rules = new HfsMapper("/bin,/u/bin\n/s*,/u/src");
        assertEquals(Map.of("/bin", "/u/bin", "/src", "/u/src"), HfsMappingResolver.resolve(rules, List.of("/bin", "/src")));
        assertThrows(IllegalArgumentException.class, () -> HfsMappingResolver.resolve(rules, List.of("/lib")));
    }
}
