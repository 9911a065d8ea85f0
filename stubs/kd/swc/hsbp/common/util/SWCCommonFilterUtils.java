// Stand-in for the shared library's SWCCommonFilterUtils.
package kd.swc.hsbp.common.util;

public class SWCCommonFilterUtils {
}
