package kd.swc.hsas.business.onhold.helper;

/**
 * OnHoldBillHelper
 */
public class OnHoldBillHelper {
    /** The cell style of an on-hold status: stop-pay red, on-hold orange, released green, else none. */
    public static java.util.Map<String, Object> getOnHoldStatusStyle(String onHoldStatus) {
        java.util.Map<String, Object> style = new java.util.HashMap<>(2);
        String color = null;
        if (String.valueOf(kd.swc.hsas.common.enums.OnHoldStatusEnum.STATUS_STOPPAY.getCode()).equals(onHoldStatus)) {
            color = "#FB2323";
        } else if (String.valueOf(kd.swc.hsas.common.enums.OnHoldStatusEnum.STATUS_ONHOLD.getCode()).equals(onHoldStatus)) {
            color = "#FF991C";
        } else if (String.valueOf(kd.swc.hsas.common.enums.OnHoldStatusEnum.STATUS_RELEASE.getCode()).equals(onHoldStatus)) {
            color = "#1BA854";
        }
        if (color != null) {
            style.put("fc", color);
        }
        return style;
    }
}
