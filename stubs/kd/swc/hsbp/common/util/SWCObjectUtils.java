// Stand-in for the shared library's s w c object utils.
package kd.swc.hsbp.common.util;

public class SWCObjectUtils {
}
