// Stand-in for the shared library's display kinds of a salary item.
package kd.swc.hsbp.common.enums;

public enum SWCShowType {
    TEXT("text"),
    NUM("num"),
    INT("int"),
    AMOUNT("amount"),
    DATE("date"),
    BOOL("bool");

    private final String code;

    SWCShowType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
