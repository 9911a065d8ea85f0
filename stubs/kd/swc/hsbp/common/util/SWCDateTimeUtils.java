// Stand-in for the shared library's SWCDateTimeUtils.
package kd.swc.hsbp.common.util;

public class SWCDateTimeUtils {

    /** yyyy-MM-dd; null for null. */
    public static String formatDate(java.util.Date date) {
        return date == null ? null : new java.text.SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /** A date in the given pattern; null for a null date. */
    public static String format(java.util.Date date, String pattern) {
        return date == null ? null : new java.text.SimpleDateFormat(pattern).format(date);
    }
}
