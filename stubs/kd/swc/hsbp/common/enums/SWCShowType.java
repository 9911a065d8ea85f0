// Stand-in for the shared library's display kinds of a salary item.
package kd.swc.hsbp.common.enums;

public enum SWCShowType {
    TEXT("text"),
    NUM("num"),
    INT("int"),
    AMOUNT("amount"),
    DATE("date"),
    BOOL("bool");
// Stand-in for the shared library's SWCShowType: how a salary item is shown (its data type number).
package kd.swc.hsbp.common.enums;

public enum SWCShowType {
    TEXT("text"), AMOUNT("amount"), NUM("num"), INT("int"), DATE("date"), BOOL("bool");

    private final String code;

    SWCShowType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
