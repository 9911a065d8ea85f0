// Stand-in for the host platform's report type builder: a row type with one property per report column, plus fseq.
package kd.bos.mvc.report;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.report.ReportColumn;

public class ReportPropUtil {
    public static DynamicObjectType createReportType(DynamicObjectType itemType, List<ReportColumn> columns) {
        DynamicObjectType type = new DynamicObjectType(itemType.getName());
        for (ReportColumn column : columns) {
            type.addProperty(column.getFieldKey(), null);
        }
        type.addProperty("fseq", null);
        return type;
    }
}
