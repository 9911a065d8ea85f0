// Stand-in for the shared library's SWCDateTimeUtils.
package kd.swc.hsbp.common.util;

public class SWCDateTimeUtils {

    public static java.util.Date parseDate(String text) throws java.text.ParseException {
        return new java.text.SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
    }

    public static String formatDate(java.util.Date date) {
        return date == null ? null : new java.text.SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public static String format(java.util.Date date) {
        return date == null ? null : new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    public static String getDateStrWithoutMin(java.util.Date date) {
        return formatDate(date);
    }
}
