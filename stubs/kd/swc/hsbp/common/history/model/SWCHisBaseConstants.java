// Stand-in for the shared library's s w c his base constants.
package kd.swc.hsbp.common.history.model;

public class SWCHisBaseConstants {
    /** The data statuses of history versions that count (pending, effective, expired); -5 (temporary) and -1 (deleted) do not. */
    public static java.util.List<String> getValidStatus() {
        return java.util.Arrays.asList("0", "1", "2");
    }
}
