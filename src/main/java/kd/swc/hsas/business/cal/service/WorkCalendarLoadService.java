/*
 * Moves a date off non-working days using an organization's work calendar. getHolidayTime steps
 * one day at a time, earlier or later, and asks isWorkDay about each day. The first time isWorkDay
 * meets a year, it loads that year's entries through load and stores them in the caller's
 * workDataList. Passing the same map across calls therefore reuses the query results. Cache
 * entries are keyed by year only, with no organization in the key.
 */
package kd.swc.hsas.business.cal.service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 工作日历：组织的日历日（hsas_workcalendar：org、date、datetype，1 为工作日）；无日历记录的日子周末休息。
 */
public class WorkCalendarLoadService {
    private static final String WORK_DAY = "1";

    /**
     * 节假日顺延：日期不是工作日时，按 holidayWay（before 提前，其余顺延）移到最近的工作日，时刻不变。
     * workDataList 按年缓存已读的日历。
     */
    public static Date getHolidayTime(String holidayWay, Long orgId, Date date, Map<Integer, List<Map<String, String>>> workDataList) {
        if (date == null) {
            return null;
        }
        // Any holidayWay other than "before", null included, moves the date later.
        int step = "before".equals(holidayWay) ? -1 : 1;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // At most 366 steps are taken; if no work day turns up, the date 366 days away is
        // returned. Example: a Saturday with no calendar entries and step 1 stops on Monday.
        // Calendar.add on DATE keeps the time of day.
        for (int i = 0; i < 366 && !isWorkDay(orgId, calendar, workDataList); i++) {
            calendar.add(Calendar.DATE, step);
        }
        return calendar.getTime();
    }

    private static boolean isWorkDay(Long orgId, Calendar day, Map<Integer, List<Map<String, String>>> workDataList) {
        int year = day.get(Calendar.YEAR);
        // Stepping across a year boundary loads the neighbouring year on first use.
        List<Map<String, String>> days = workDataList.computeIfAbsent(year, y -> load(orgId, y));
        String key = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
        // The first entry matching the day decides. A day with no entry falls back to weekend
        // rules.
        for (Map<String, String> d : days) {
            if (key.equals(d.get("date"))) {
                return WORK_DAY.equals(d.get("datetype"));
            }
        }
        int weekDay = day.get(Calendar.DAY_OF_WEEK);
        return weekDay != Calendar.SATURDAY && weekDay != Calendar.SUNDAY;
    }

    private static List<Map<String, String>> load(Long orgId, int year) {
        Calendar from = Calendar.getInstance();
        // clear() zeroes the time fields, so the range runs from midnight on 1 January up to, but
        // not including, the next 1 January.
        from.clear();
        from.set(year, Calendar.JANUARY, 1);
        Calendar to = (Calendar) from.clone();
        to.add(Calendar.YEAR, 1);
        QFilter filter = new QFilter("org.id", "=", orgId);
        filter.and("date", ">=", from.getTime());
        filter.and("date", "<", to.getTime());
        List<Map<String, String>> days = new ArrayList<>(16);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        for (DynamicObject row : new SWCDataServiceHelper("hsas_workcalendar").queryOriginalCollection("date,datetype", new QFilter[] {filter})) {
            Map<String, String> d = new HashMap<>(2);
            d.put("date", format.format(row.getDate("date")));
            d.put("datetype", row.getString("datetype"));
            days.add(d);
        }
        return days;
    }
}
