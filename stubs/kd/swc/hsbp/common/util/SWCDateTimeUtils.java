// Stand-in for the shared library's date helpers: formatting, parsing, adding days and months, differences and parts of a date.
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

    public static String format(java.util.Date date) {
        return format(date, "yyyy-MM-dd");
    }

    public static java.util.Date addDay(java.util.Date date, int days) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(date);
        c.add(java.util.Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /** The month of a date, counted from 1. */
    public static int getMonth(java.util.Date date) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(date);
        return c.get(java.util.Calendar.MONTH) + 1;
    }

    /** end - start in the unit ("d" days, "h" hours, "m" minutes, "s" seconds). */
    public static long dateDiff(String unit, java.util.Date start, java.util.Date end) {
        long ms = end.getTime() - start.getTime();
        switch (unit) {
            case "h": return ms / 3600000L;
            case "m": return ms / 60000L;
            case "s": return ms / 1000L;
            default: return ms / 86400000L;
        }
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

    /** Day of the week, 1 = Monday .. 7 = Sunday. */
    public static int getWeekDay(java.util.Date date) {
        return date.toInstant().atZone(java.time.ZoneId.systemDefault()).getDayOfWeek().getValue();
    }

    public static java.util.Date addDay(java.util.Date date, long days) {
        return new java.util.Date(date.getTime() + days * 24L * 3600L * 1000L);
    }

    public static java.util.Date addMonth(java.util.Date date, int months) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(date);
        c.add(java.util.Calendar.MONTH, months);
        return c.getTime();
    }

    public static String getDateStrWithoutMin(java.util.Date date) {
        return format(date, "yyyy-MM-dd");
    }

    public static java.util.Date parseDate(String text, String pattern) throws java.text.ParseException {
        return text == null ? null : new java.text.SimpleDateFormat(pattern).parse(text);
    }

    /** The date at the start of its day. */
    public static java.util.Date getDateWithoutTime(java.util.Date date) {
        if (date == null) {
            return null;
        }
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(date);
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** The date at the start of its day, as a timestamp. */
    public static java.util.Date getDateWithoutMinTs(java.util.Date date) {
        return date == null ? null : new java.sql.Timestamp(getDateWithoutTime(date).getTime());
    }
}
