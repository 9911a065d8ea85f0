// Stand-in for the shared library's SWCMServiceUtils.
package kd.swc.hsbp.common.util;

public class SWCMServiceUtils {
}
