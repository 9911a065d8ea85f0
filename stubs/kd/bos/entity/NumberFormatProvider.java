// Stand-in for the host platform's NumberFormatProvider: column, currency, unit and time-zone formats of entry rows.
package kd.bos.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.FmtField;
import kd.bos.entity.datamodel.FmtInfoUtils;

public class NumberFormatProvider {
    private final Map<String, Object> colfmt = new HashMap<>();
    private final Map<String, Object> currencyfmt = new HashMap<>();

    public NumberFormatProvider(List<FmtField> fields, DynamicObjectCollection rows, DynamicObject head) {
        for (FmtField field : fields) {
            if (field.getControlPropName() == null) {
                continue;
            }
            for (DynamicObject row : rows) {
                Object cur = row.get(field.getControlPropName());
                if (cur instanceof DynamicObject) {
                    currencyfmt.put(((DynamicObject) cur).getString("number"), FmtInfoUtils.getCurrencyFmt((DynamicObject) cur));
                }
            }
            Object headCur = head == null ? null : head.get(field.getControlPropName());
            if (headCur instanceof DynamicObject) {
                colfmt.put(field.getKey(), FmtInfoUtils.getCurrencyFmt((DynamicObject) headCur));
            }
        }
    }

    public Map<String, Object> getColfmt() {
        return colfmt;
    }

    public Map<String, Object> getCurrencyfmt() {
        return currencyfmt;
    }

    public Map<String, Object> getUnitfmt() {
        return new HashMap<>();
    }

    public Map<String, Object> getTimeZoneFmt() {
        return new HashMap<>();
    }
}
