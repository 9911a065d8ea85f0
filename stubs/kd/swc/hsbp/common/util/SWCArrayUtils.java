// Stand-in for the shared library's SWCArrayUtils.
package kd.swc.hsbp.common.util;

public class SWCArrayUtils {
}
