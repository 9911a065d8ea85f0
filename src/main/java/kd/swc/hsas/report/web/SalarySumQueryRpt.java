/*
 * Builds the summary rows in memory. Each calc record from SalaryRptQuery.queryCalTables is keyed
 * by the values of the scheme's dimension columns. Item fields are accumulated into the group's
 * row and into a running total, and distinct person ids are counted per group. The groups then
 * pass through SalaryRptQuery.shownRows, and an optional total row is appended whose person count
 * covers only the persons of the rows kept. getColumns reads the same scheme, so the column list
 * lines up with the row keys that query fills.
 */
package kd.swc.hsas.report.web;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.swc.hsas.common.enums.SalaryRptTypeEnum;

/**
 * The salary summary report (hsas_salarysumrpt): the records of the filter grouped by the scheme's dimension
 * columns; item columns summed, personnum the number of persons of a group; zero and empty groups as the display
 * setting says; with isshowtotal a total row.
 */
public class SalarySumQueryRpt extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
        List<DynamicObject> scheme = SalaryRptQuery.schemeColumns(queryParam.getFilter());
        // The LinkedHashMap keeps groups in the order their first record was read; groups and
        // persons are indexed by the same key lists.
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        Map<List<Object>, Set<Long>> persons = new LinkedHashMap<>();
        Map<String, Object> total = SalaryRptQuery.row();
        for (DynamicObject calTable : SalaryRptQuery.queryCalTables(queryParam.getFilter())) {
            // The key is the dimension values in scheme order, so records with equal lists share
            // one row. With no dimension column, every record falls into the empty-list group.
            List<Object> key = new ArrayList<>();
            for (DynamicObject column : scheme) {
                if (column.getBoolean("isdimension")) {
                    key.add(SalaryRptQuery.value(calTable, column.getString("fieldvalue")));
                }
            }
            Map<String, Object> row = groups.computeIfAbsent(key, k -> SalaryRptQuery.row());
            for (DynamicObject column : scheme) {
                String field = column.getString("fieldvalue");
                String name = field;
                Object value = SalaryRptQuery.value(calTable, field);
                if (column.getBoolean("isdimension")) {
                    row.put(name, value);
                } else if (SalaryRptQuery.isItem(field)) {
                    // Items add into both the group row and the overall total, so total covers
                    // every record read, whether or not its group is kept by shownRows.
                    row.put(name, SalaryRptQuery.add(row.get(name), value));
                    total.put(name, SalaryRptQuery.add(total.get(name), value));
                }
            }
            // Prefers the salary file's person; a 0 there falls back to person.id, so 0 and 12
            // give 12.
            long person = calTable.getLong("salaryfile.person.id") != 0 ? calTable.getLong("salaryfile.person.id") : calTable.getLong("person.id");
            persons.computeIfAbsent(key, k -> new HashSet<>()).add(person);
            // Rewritten on each record, so it ends as the count of distinct persons: records of
            // persons 12, 12 and 13 give 2.
            row.put("personnum", persons.get(key).size());
        }
        List<Map<String, Object>> rows = SalaryRptQuery.shownRows(new ArrayList<>(groups.values()), queryParam.getFilter(),
            SalaryRptTypeEnum.SALARYSUMRPT);
        // A missing isshowtotal value counts as true.
        if (queryParam.getFilter().getValue("isshowtotal") == null || queryParam.getFilter().getBoolean("isshowtotal")) {
            if (!rows.isEmpty()) {
                Map<String, Object> totalRow = SalaryRptQuery.row();
                // The total row takes the first shown row's keys; keys with no accumulated total,
                // such as dimensions and personnum, start as null.
                for (String field : rows.get(0).keySet()) {
                    totalRow.put(field, total.containsKey(field) ? total.get(field) : null);
                }
                // The first key that is neither an item nor personnum, in the row's iteration
                // order, carries the total label; if there is none, no label is set.
                String first = rows.get(0).keySet().stream()
                    .filter(f -> !SalaryRptQuery.isItem(f) && !"personnum".equals(f)).findFirst().orElse(null);
                if (first != null) {
                    totalRow.put(first, ResManager.loadKDString("合计", "SalarySumQueryRpt_0", "swc-hsas-business"));
                }
                Set<Long> shownPersons = new HashSet<>(); // the persons of the rows shown
                // Person sets are unioned, so a person in several shown groups counts once.
                groups.forEach((key, row) -> {
                    if (rows.contains(row)) {
                        shownPersons.addAll(persons.get(key));
                    }
                });
                totalRow.put("personnum", shownPersons.size());
                rows.add(totalRow);
            }
        }
        return new DataSet(rows);
    }

    /**
     * Appends dimension and item columns in scheme order, then the personnum integer column last;
     * other scheme columns get no report column.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        for (DynamicObject column : SalaryRptQuery.schemeColumns(getQueryParam().getFilter())) {
            if (column.getBoolean("isdimension") || SalaryRptQuery.isItem(column.getString("fieldvalue"))) {
                columns.add(SalaryRptQuery.column(column));
            }
        }
        columns.add(ReportColumn.create("personnum", ResManager.loadKDString("人数", "SalarySumQueryRpt_1", "swc-hsas-business"), "integer"));
        return columns;
    }
}
