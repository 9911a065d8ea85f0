// Stand-in for the shared library's currency kinds of a calculation view: original or calculation currency, with the field each reads.
package kd.swc.hsbp.common.enums;

public enum SWCCurrencyType {
    ORICURRENCY(1, "oricurrency"),
    CALCURRENCY(2, "calcurrency");

    private final int code;
    private final String field;

    SWCCurrencyType(int code, String field) {
        this.code = code;
        this.field = field;
    }

    public int getCode() {
        return code;
    }

    public String getField() {
        return field;
    }
}
