// Stand-in for the shared library's SWCObjectUtils.
package kd.swc.hsbp.common.util;

public class SWCObjectUtils {
}
