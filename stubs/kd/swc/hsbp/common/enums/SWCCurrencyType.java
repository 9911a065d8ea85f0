// Stand-in for the shared library's currency kinds of a calculation view: calculation (1) or original (2) currency, with the field each reads.
package kd.swc.hsbp.common.enums;

public enum SWCCurrencyType {
    CALCURRENCY(1, "calcurrency"),
    ORICURRENCY(2, "oricurrency");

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
