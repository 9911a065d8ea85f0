/*
 * Builds rows by walking the filtered calculation records, keeping those whose department lies
 * under the chosen one, and folding each into a group keyed by its department path, cut at the
 * last level, plus the payroll month. Levels are counted as longnumber segments split at "!", so
 * the chosen department's segment count gives the first org column and lastlevel the last.
 * getColumns builds, from the same filter, the org_<level>, month and item_<id> columns that query
 * fills. The groups then pass the display-setting filter and the subtotal step keyed on all org
 * columns.
 */
package kd.swc.hsas.report.web;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.SalaryRptTypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * The monthly department salary summary (hsas_monthdeptsalsumrpt): the records of the department (adminorg) and
 * its sub-departments, summed per department down to the chosen last level (org_<level> columns name the
 * department at each level, from the chosen one down) and per month (yyyy/MM), for the chosen salary items; zero and
 * empty rows as the display setting says, and with subtotal type 1 a subtotal row after each department's months.
 */
public class MonthDeptSalarySumQueryRpt extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
        kd.bos.entity.report.FilterInfo filter = queryParam.getFilter();
        DynamicObject dept = structOf(filter.getLong("adminorg"));
        int lastLevel = filter.getInt("lastlevel");
        List<Long> items = itemIds(filter);
        Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
        if (dept == null) {
            return new DataSet(new ArrayList<>());
        }
        String top = dept.getString("longnumber");
        // Level of the chosen department; e.g. longnumber 01!03!07 is level 3.
        int topLevel = top.split("!").length;
        for (DynamicObject calTable : SalaryRptQuery.queryCalTables(filter)) {
            DynamicObject struct = structOf(calTable.getLong("adminorg.id"));
            // Adding "!" to both sides makes the prefix test match whole segments, so 01!03!07
            // takes in 01!03!07!2 but not 01!03!070.
            if (struct == null || !(struct.getString("longnumber") + "!").startsWith(top + "!")) {
                continue;
            }
            String[] parts = struct.getString("longnumber").split("!");
            // A record deeper than lastlevel is rolled up to its ancestor at lastlevel; e.g.
            // lastlevel 4 with longnumber 01!03!07!2!5 gives path 01!03!07!2.
            int depth = Math.min(parts.length, lastLevel);
            String month = new SimpleDateFormat("yyyy/MM").format(calTable.getDate("caltask.payrolldate"));
            String path = String.join("!", java.util.Arrays.copyOf(parts, depth));
            // One row per path and month joined with "@"; its org and month columns are filled
            // only when the group is first created.
            Map<String, Object> row = groups.computeIfAbsent(path + "@" + month, k -> {
                Map<String, Object> r = SalaryRptQuery.row();
                for (int level = topLevel; level <= lastLevel; level++) {
                    // Levels past the record's depth stay empty; each other level's name comes
                    // from the structure row whose longnumber is the path's first level segments,
                    // e.g. level 4 of 01!03!07!2 looks up 01!03!07!2.
                    String number = level <= depth ? String.join("!", java.util.Arrays.copyOf(parts, level)) : null;
                    DynamicObject org = number == null ? null : byLongNumber(number);
                    r.put("org_" + level, org == null ? null : org.getString("adminorg.name"));
                }
                r.put("month", month);
                return r;
            });
            for (Long item : items) {
                // Amounts accumulate across the group's records; a record without the item adds
                // nothing, so a sum stays empty until some record has that item.
                row.put("item_" + item, SalaryRptQuery.add(row.get("item_" + item), SalaryRptQuery.value(calTable, "item_" + item)));
            }
        }
        // Subtotal keys, one org column per level from topLevel to lastLevel, matching the columns
        // filled above.
        List<String> orgColumns = new ArrayList<>();
        for (int level = topLevel; level <= lastLevel; level++) {
            orgColumns.add("org_" + level);
        }
        List<Map<String, Object>> rows = SalaryRptQuery.shownRows(new ArrayList<>(groups.values()), filter, SalaryRptTypeEnum.MONTHDEPTSALSUM);
        // Subtotal rows put their label in the month column.
        return new DataSet(SalaryRptQuery.withSubtotals(rows, filter, orgColumns, "month"));
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        kd.bos.entity.report.FilterInfo filter = getQueryParam().getFilter();
        DynamicObject dept = structOf(filter.getLong("adminorg"));
        // Without a department the org columns start at level 1.
        int topLevel = dept == null ? 1 : dept.getString("longnumber").split("!").length;
        for (int level = topLevel; level <= filter.getInt("lastlevel"); level++) {
            columns.add(ReportColumn.create("org_" + level, String.format(ResManager.loadKDString("%s级部门", "MonthDeptSalarySumQueryRpt_0",
                "swc-hsas-business"), level), "text"));
        }
        columns.add(ReportColumn.create("month", ResManager.loadKDString("月份", "MonthDeptSalarySumQueryRpt_1", "swc-hsas-business"), "text"));
        for (Long item : itemIds(filter)) {
            DynamicObject obj = new SWCDataServiceHelper("hsbs_salaryitem").queryOne("id,name", item);
            // Each item column is titled with the item's name, or with its id when no item row is
            // found.
            columns.add(ReportColumn.create("item_" + item, obj == null ? String.valueOf(item) : obj.getString("name"), "amount"));
        }
        return columns;
    }

    /**
     * Accepts a collection of multi-select rows (their fbasedataid when set), of base data
     * objects, or of raw ids; any value that is not a collection gives no items.
     */
    private static List<Long> itemIds(kd.bos.entity.report.FilterInfo filter) {
        List<Long> ids = new ArrayList<>();
        Object items = filter.getValue("salaryitem");
        if (items instanceof Collection) {
            for (Object o : (Collection<?>) items) {
                Object item = o instanceof DynamicObject && ((DynamicObject) o).get("fbasedataid") != null ? ((DynamicObject) o).get("fbasedataid") : o;
                ids.add(item instanceof DynamicObject ? ((DynamicObject) item).getLong("id") : Long.valueOf(item.toString()));
            }
        }
        return ids;
    }

    private static DynamicObject structOf(long adminOrgId) {
        // Admin structure row of an admin org, loaded with all fields; its longnumber drives the
        // level arithmetic.
        return new SWCDataServiceHelper("hbss_adminstruct").queryOne("*", new QFilter[] {new QFilter("adminorg.id", "=", adminOrgId)});
    }

    /**
     * Structure row of one exact longnumber, used to name a department at a given level.
     */
    private static DynamicObject byLongNumber(String longNumber) {
        return new SWCDataServiceHelper("hbss_adminstruct").queryOne("*", new QFilter[] {new QFilter("longnumber", "=", longNumber)});
    }
}
