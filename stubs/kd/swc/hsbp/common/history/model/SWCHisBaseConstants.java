// Stand-in for the shared library's SWCHisBaseConstants.
package kd.swc.hsbp.common.history.model;

import java.util.List;

import java.util.Arrays;

public class SWCHisBaseConstants {
    /** The data statuses of history versions that count (pending, effective, expired); -5 (temporary) and -1 (deleted) do not. */
    public static java.util.List<String> getValidStatus() {
        return java.util.Arrays.asList("0", "1", "2");
    /** History data statuses of usable versions: to take effect, in effect, expired. */
    public static List<String> getValidStatus() {
        return Arrays.asList("0", "1", "2");
    }
}
