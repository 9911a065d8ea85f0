package kd.swc.hsas.report.web;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * What the salary report queries share: the calculation records (hsas_caltable) a report's filter selects,
 * the columns of its display scheme (fieldvalue "item_<salary item id>" for an item's amount, else a field path
 * of the record), and the value of a column on a record.
 */
final class SalaryRptQuery {

    private SalaryRptQuery() {
    }

    /** The records of the filter's org and currency, in its period, admin orgs and grid conditions. */
    static List<DynamicObject> queryCalTables(FilterInfo filter) {
        List<QFilter> filters = new ArrayList<>(filter.getQFilters());
        if (filter.getValue("org") != null) {
            filters.add(new QFilter("org.id", "=", filter.getLong("org")));
        }
        if (filter.getValue("calcurrency") != null) {
            filters.add(new QFilter("calcurrency.id", "=", filter.getLong("calcurrency")));
        }
        Object adminOrgs = filter.getValue("muladminorgval");
        if (adminOrgs instanceof Collection && !((Collection<?>) adminOrgs).isEmpty()) {
            List<Object> ids = new ArrayList<>();
            ((Collection<?>) adminOrgs).forEach(o -> ids.add(o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o));
            filters.add(new QFilter("adminorg.id", "in", ids));
        }
        filter.getCommFilter().values().forEach(filters::addAll);
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : new SWCDataServiceHelper("hsas_caltable").query("*", filters.toArray(new QFilter[0]), "id")) {
            if (inPeriod(filter, row.getDate("caltask.payrolldate"), row)) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** Period modes: A the dates belongstartdate..belongenddate, B the months startperiod..endperiod, C the period calperiod. */
    private static boolean inPeriod(FilterInfo filter, Date payrollDate, DynamicObject row) {
        String period = filter.getString("period");
        if ("C".equals(period)) {
            return filter.getValue("calperiod") == null || row.getLong("caltask.calperiod.id") == filter.getLong("calperiod");
        }
        boolean months = !"A".equals(period);
        Date start = filter.getDate(months ? "startperiod" : "belongstartdate");
        Date end = filter.getDate(months ? "endperiod" : "belongenddate");
        if (payrollDate == null) {
            return start == null && end == null;
        }
        String pattern = months ? "yyyyMM" : "yyyyMMdd";
        String day = new SimpleDateFormat(pattern).format(payrollDate);
        return (start == null || day.compareTo(new SimpleDateFormat(pattern).format(start)) >= 0)
            && (end == null || day.compareTo(new SimpleDateFormat(pattern).format(end)) <= 0);
    }

    /** The display scheme's rows (fieldvalue, displayname, isdimension), in order; empty with no scheme. */
    static List<DynamicObject> schemeColumns(FilterInfo filter) {
        Object scheme = filter.getValue("displayscheme");
        Long id = scheme instanceof DynamicObject ? ((DynamicObject) scheme).getLong("id") : scheme == null ? null : Long.valueOf(scheme.toString());
        DynamicObject schemeObj = SalaryRptService.queryRptDisplaySchemeObj(id);
        List<DynamicObject> columns = new ArrayList<>();
        if (schemeObj != null) {
            columns.addAll(schemeObj.getDynamicObjectCollection("entryentity"));
        }
        return columns;
    }

    static boolean isItem(String fieldValue) {
        return fieldValue.startsWith("item_");
    }

    /** The report column of a scheme row: items are amounts of scale 2, other fields text. */
    static ReportColumn column(DynamicObject schemeRow) {
        String key = schemeRow.getString("fieldvalue");
        return ReportColumn.create(key, schemeRow.getString("displayname"), isItem(schemeRow.getString("fieldvalue")) ? "amount" : "text");
    }

    /** A column's value on a record: an item's calculated amount, or the field (a reference shows its name). */
    static Object value(DynamicObject calTable, String fieldValue) {
        if (isItem(fieldValue)) {
            long itemId = Long.parseLong(fieldValue.substring("item_".length()));
            for (DynamicObject entry : calTable.getDynamicObjectCollection("hsas_caltableentry")) {
                if (entry.getLong("salaryitem.id") == itemId) {
                    return entry.getBigDecimal("calamountvalue");
                }
            }
            return null;
        }
        Object v = calTable.get(fieldValue);
        return v instanceof DynamicObject ? ((DynamicObject) v).getString("name") : v;
    }

    static BigDecimal add(Object a, Object b) {
        BigDecimal x = a == null ? BigDecimal.ZERO : (BigDecimal) a;
        return b == null ? x : x.add((BigDecimal) b);
    }

    static Map<String, Object> row() {
        return new LinkedHashMap<>();
    }
}
