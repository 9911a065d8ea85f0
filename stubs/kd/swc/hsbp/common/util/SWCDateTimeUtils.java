// Stand-in for the shared library's SWCDateTimeUtils.
package kd.swc.hsbp.common.util;

public class SWCDateTimeUtils {
    public static String format(java.util.Date date, String pattern) {
        return date == null ? null : new java.text.SimpleDateFormat(pattern).format(date);
    }

    /** A "yyyy-MM-dd" (optionally with " HH:mm:ss") text as a date. */
    public static java.util.Date parseDate(String text) throws java.text.ParseException {
        return new java.text.SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
    }

    public static int getYear(java.util.Date date) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(date);
        return c.get(java.util.Calendar.YEAR);
    }

    public static String formatDate(java.util.Date date) {
        return date == null ? null : new java.text.SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public static String getDateStrWithoutMin(java.util.Date date) {
        return formatDate(date);
    }

    public static String format(java.util.Date date) {
        return date == null ? null : new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

}
