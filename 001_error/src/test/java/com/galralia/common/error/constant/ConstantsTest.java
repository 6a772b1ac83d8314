/*
 * Pins the error-code constants: the two versions differ, the three error types are distinct
 * single characters, and the reserved codes are distinct with fixed lengths.
 */
package com.galralia.common.error.constant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class ConstantsTest {

    @Test
    public void versionsAndTypesAreDistinct() {
        assertNotEquals(ErrorCodeVersion.VERSION_ONE, ErrorCodeVersion.DEFAULT_VERSION);
        List<String> types = Arrays.asList(ErrorTypes.SYSTEM, ErrorTypes.BIZ, ErrorTypes.THIRD_PARTY);
        // A set drops duplicates, so a size of 3 proves that no two types share a value.
        assertEquals(3, new HashSet<String>(types).size());
        for (String type : types) {
            assertEquals(1, type.length());
        }
    }

    @Test
    public void reservedCodesAreUniqueWithTheirLengths() {
        List<String> defaults = Arrays.asList(ReservedErrorCodes.UNKNOWN_ERROR,
                ReservedErrorCodes.UNKNOWN_SYSTEM_ERROR, ReservedErrorCodes.UNKNOWN_BIZ_ERROR,
                ReservedErrorCodes.UNKNOWN_THIRD_PARTY_ERROR, ReservedErrorCodes.CODE_PROCESSING_ERROR);
        for (String code : defaults) {
            // The code itself is the failure message, so a failing assert names the code with the
            // wrong length.
            assertEquals(code, 12, code.length());
        }
        assertEquals(16, ReservedErrorCodes.UNKNOW_ERROR_V1.length());
        HashSet<String> all = new HashSet<String>(defaults);
        all.add(ReservedErrorCodes.UNKNOW_ERROR_V1);
        // Five defaults plus the version-one code make six; any duplicate would shrink the set
        // below 6.
        assertEquals(6, all.size());
    }
}
