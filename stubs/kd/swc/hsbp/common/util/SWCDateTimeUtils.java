// Stand-in for the shared library's s w c date time utils.
package kd.swc.hsbp.common.util;

public class SWCDateTimeUtils {

    public static java.util.Date addDay(java.util.Date date, long days) {
        return new java.util.Date(date.getTime() + days * 24L * 3600L * 1000L);
    }

    public static java.util.Date addMonth(java.util.Date date, int months) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(date);
        c.add(java.util.Calendar.MONTH, months);
        return c.getTime();
    }

    public static String format(java.util.Date date, String pattern) {
        return date == null ? null : new java.text.SimpleDateFormat(pattern).format(date);
    }

    public static String getDateStrWithoutMin(java.util.Date date) {
        return format(date, "yyyy-MM-dd");
    }

    public static java.util.Date parseDate(String text, String pattern) throws java.text.ParseException {
        return text == null ? null : new java.text.SimpleDateFormat(pattern).parse(text);
    }
}
