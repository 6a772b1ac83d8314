package com.galralia.common.tracer.util;

/**
 * String helpers of the tracer.
 */
public class TracerStringUtils {

    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * Joins the elements with the separator between prefix and suffix; a null array gives "".
     */
    public static String arrayToString(Object[] array, char separator, String prefix, String suffix) {
        if (array == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(prefix);
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(array[i]);
        }
        return sb.append(suffix).toString();
    }
}
