package kd.swc.hsas.report.web;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.swc.hsas.common.enums.SalaryRptTypeEnum;

/**
 * The salary detail report (hsas_salarydetailrpt): one row per calculation record of the filter, with the
 * display scheme's columns, the record id and the export title (titlemsg); zero and empty rows as the display setting says,
 * and with subtotal type 1 a subtotal row after the records of each value of the scheme's dimension columns.
 */
public class EmployeeSalaryDetailRpt extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
        List<DynamicObject> scheme = SalaryRptQuery.schemeColumns(queryParam.getFilter());
        String title = ResManager.loadKDString("薪资明细表", "EmployeeSalaryDetailRpt_0", "swc-hsas-business");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject calTable : SalaryRptQuery.queryCalTables(queryParam.getFilter())) {
            Map<String, Object> row = SalaryRptQuery.row();
            row.put("id", calTable.getLong("id"));
            for (DynamicObject column : scheme) {
                row.put(column.getString("fieldvalue"), SalaryRptQuery.value(calTable, column.getString("fieldvalue")));
            }
            row.put("titlemsg", title);
            rows.add(row);
        }
        List<String> dimensions = new ArrayList<>();
        scheme.stream().filter(c -> c.getBoolean("isdimension")).forEach(c -> dimensions.add(c.getString("fieldvalue")));
        rows = SalaryRptQuery.shownRows(rows, queryParam.getFilter(), SalaryRptTypeEnum.SALARYDETAILRPT);
        return new DataSet(scheme.isEmpty() ? rows
            : SalaryRptQuery.withSubtotals(rows, queryParam.getFilter(), dimensions, scheme.stream().map(c -> c.getString("fieldvalue"))
                .filter(f -> !SalaryRptQuery.isItem(f)).findFirst().orElse(scheme.get(0).getString("fieldvalue"))));
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        List<ReportColumn> list = new ArrayList<>();
        SalaryRptQuery.schemeColumns(getQueryParam().getFilter()).forEach(c -> list.add(SalaryRptQuery.column(c)));
        columns.addAll(list);
        return columns;
    }
}
