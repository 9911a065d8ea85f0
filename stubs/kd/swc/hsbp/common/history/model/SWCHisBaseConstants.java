// Stand-in for the shared library's s w c his base constants.
package kd.swc.hsbp.common.history.model;

import java.util.List;
import java.util.Arrays;

public class SWCHisBaseConstants {

    /** The data statuses of a version that is in force. */
    public static java.util.List<String> getValidStatus() {
        return java.util.Arrays.asList("1", "2");
    }
}
