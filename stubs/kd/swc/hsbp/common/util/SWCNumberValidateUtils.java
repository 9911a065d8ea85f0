// Stand-in for the shared library's number checks: whether a text is a plain decimal number.
package kd.swc.hsbp.common.util;

public class SWCNumberValidateUtils {
    public static boolean isRealNumber(String text) {
        return text != null && text.trim().matches("[-+]?\\d+(\\.\\d+)?");
    }
}
