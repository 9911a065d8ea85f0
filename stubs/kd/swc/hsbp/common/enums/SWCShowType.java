// Stand-in for the shared library's SWCShowType: how a salary item's value is shown (data type codes).
package kd.swc.hsbp.common.enums;

public enum SWCShowType {
    TEXT("1"), AMOUNT("2"), NUM("3"), INT("4"), DATE("5"), BOOL("6");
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
