// Stand-in for the shared library's history data constants: the statuses of usable versions.
package kd.swc.hsbp.common.history.model;

import java.util.List;

import java.util.Arrays;

public class SWCHisBaseConstants {
    /** History data statuses of usable versions: to take effect, in effect, expired. */
    public static List<String> getValidStatus() {
        return Arrays.asList("0", "1", "2");
    }
}
