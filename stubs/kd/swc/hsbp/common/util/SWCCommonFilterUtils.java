// Stand-in for the shared library's s w c common filter utils.
package kd.swc.hsbp.common.util;

public class SWCCommonFilterUtils {
}
