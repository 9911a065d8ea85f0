// Stand-in for the shared library's SWCJSONUtils.
package kd.swc.hsbp.common.util;

public class SWCJSONUtils {
}
