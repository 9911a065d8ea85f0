// Stand-in for the shared library's kinds of the common confirm dialog.
package kd.swc.hsbp.common.enums;

public enum SWCConfirmType {
    OK("0"), OKCANCEL("1"), YESNO("2");

    private final String value;

    SWCConfirmType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
