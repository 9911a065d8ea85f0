// Stand-in for the host platform's FmtInfoUtils: the display format of a currency, unit or org record.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class FmtInfoUtils {
    public static Map<String, Object> getCurrencyFmt(DynamicObject currency) {
        Map<String, Object> fmt = new HashMap<>();
        if (currency != null) {
            fmt.put("sign", currency.getString("sign"));
            fmt.put("amtprecision", currency.getInt("amtprecision"));
        }
        return fmt;
    }

    public static Map<String, Object> getUnitFmt(DynamicObject unit) {
        Map<String, Object> fmt = new HashMap<>();
        if (unit != null) {
            fmt.put("precision", unit.getInt("precision"));
        }
        return fmt;
    }

    public static String getTimeZone(DynamicObject org) {
        return org == null ? null : org.getString("timezone");
    }
}
