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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsas.common.enums.SalaryRptTypeEnum;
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

    /** A sum of amounts; empty while both are empty. */
    static BigDecimal add(Object a, Object b) {
        if (b == null) {
            return (BigDecimal) a;
        }
        return a == null ? (BigDecimal) b : ((BigDecimal) a).add((BigDecimal) b);
    }

    /**
     * Whether rows whose item amounts are all zero (isshowzero) or all empty (isshownull) are shown: in a report cited by
     * another view (openway 2) as the caller says, else as the user's saved display setting of the report type says;
     * shown when unset.
     */
    private static boolean shows(FilterInfo filter, DynamicObject setting, String flag) {
        if ("2".equals(filter.getString("openway"))) {
            return !Boolean.FALSE.equals(filter.getValue(flag));
        }
        return setting == null || setting.get(flag) == null || setting.getBoolean(flag);
    }

    /** The rows shown: one whose item amounts are all empty only with isshownull, all zero (or empty) only with isshowzero. */
    static List<Map<String, Object>> shownRows(List<Map<String, Object>> rows, FilterInfo filter, SalaryRptTypeEnum type) {
        DynamicObject setting = "2".equals(filter.getString("openway")) ? null : SalaryRptService.queryDisplaySetting(type.getCode());
        boolean showZero = shows(filter, setting, "isshowzero");
        boolean showNull = shows(filter, setting, "isshownull");
        List<Map<String, Object>> shown = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            List<Object> amounts = new ArrayList<>();
            row.forEach((field, value) -> {
                if (isItem(field)) {
                    amounts.add(value);
                }
            });
            boolean empty = amounts.stream().allMatch(java.util.Objects::isNull);
            boolean zero = amounts.stream().allMatch(v -> v == null || ((BigDecimal) v).signum() == 0);
            if (amounts.isEmpty() || (empty ? showNull : !zero || showZero)) {
                shown.add(row);
            }
        }
        return shown;
    }

    /**
     * With subtotal type (sumtypesign) 1, the rows grouped by the key fields (in the order they first appear), each group
     * followed by its subtotal row: the group's key values, its items summed and "小计" in the label field. Else the rows.
     */
    static List<Map<String, Object>> withSubtotals(List<Map<String, Object>> rows, FilterInfo filter, List<String> keys, String label) {
        if (!"1".equals(String.valueOf(filter.getValue("sumtypesign")))) {
            return rows;
        }
        Map<List<Object>, List<Map<String, Object>>> groups = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            List<Object> key = new ArrayList<>();
            keys.forEach(k -> key.add(row.get(k)));
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (List<Map<String, Object>> group : groups.values()) {
            result.addAll(group);
            Map<String, Object> subtotal = row();
            for (String field : group.get(0).keySet()) {
                Object value = null;
                if (keys.contains(field)) {
                    value = group.get(0).get(field);
                } else if (isItem(field)) {
                    for (Map<String, Object> row : group) {
                        value = add(value, row.get(field));
                    }
                }
                subtotal.put(field, value);
            }
            subtotal.put(label, ResManager.loadKDString("小计", "SalaryRptQuery_0", "swc-hsas-business"));
            result.add(subtotal);
        }
        return result;
    }

    static Map<String, Object> row() {
        return new LinkedHashMap<>();
    }
}
