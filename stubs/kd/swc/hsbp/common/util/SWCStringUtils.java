// Stand-in for the shared library's text helpers: empty and blank checks, equality (ignoring case too) and search.
package kd.swc.hsbp.common.util;

import org.apache.commons.lang3.StringUtils;

/**
 * Each method delegates to Commons Lang StringUtils, whose checks accept null (isBlank(null) is
 * true).
 */
public class SWCStringUtils {
    public static boolean equals(String a, String b) {
        return StringUtils.equals(a, b);
    }

    public static boolean isEmpty(String s) {
        return StringUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return StringUtils.isNotEmpty(s);
    }

    public static boolean isBlank(String s) {
        return StringUtils.isBlank(s);
    }

    public static boolean isNotBlank(String s) {
        return StringUtils.isNotBlank(s);
    }
    public static boolean equalsIgnoreCase(String a, String b) {
        return StringUtils.equalsIgnoreCase(a, b);
    }

    public static int indexOfIgnoreCase(String text, String search) {
        return StringUtils.indexOfIgnoreCase(text, search);
    }
}
