// Stand-in for the host platform's flex value formatting: the display text of a flex field of a row.
package kd.bos.form.flex;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.FlexProp;

public class FlexValueFormatUtils {
    public static Object getReportDisplayValue(DynamicObject row, FlexProp prop) {
        Object v = row.get(prop.getName());
        return v == null ? null : v.toString();
    }
}
