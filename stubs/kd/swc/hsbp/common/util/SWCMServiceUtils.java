// Stand-in for the shared library's s w c m service utils.
package kd.swc.hsbp.common.util;

public class SWCMServiceUtils {
}
