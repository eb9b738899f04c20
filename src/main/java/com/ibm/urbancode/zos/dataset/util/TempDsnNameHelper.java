/*
 * Makes random temporary dataset names from a caller's prefix. Nothing records which names are
 * taken, so a clash is unlikely but possible.
 */
package com.ibm.urbancode.zos.dataset.util;

import java.util.concurrent.ThreadLocalRandom;

public final class TempDsnNameHelper {

    /**
     * Exclusive bound, so numbers run from 0 to 9,999,999 and always fit seven digits.
     */
    private static final int UNIQUE_NUMBER_BOUND = 10_000_000;

    private TempDsnNameHelper() {
    }

    /**
     * A new temporary dataset name under the prefix, such as PREFIX.RECEIVE.T0123456: each added
     * qualifier starts with a letter and has at most 8 characters, so a prefix of at most 17
     * characters gives a name within the 44 that z/OS allows.
     */
    public static String getReceiveDataset(String tempDsnPrefix) {
        // %07d zero-pads the number, so 42 gives T0000042 and every name gets the same length.
        return String.format("%s.RECEIVE.T%07d", tempDsnPrefix,
                ThreadLocalRandom.current().nextInt(UNIQUE_NUMBER_BOUND));
    }
}
