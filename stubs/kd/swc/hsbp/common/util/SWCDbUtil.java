// Stand-in for the shared library's s w c db util.
package kd.swc.hsbp.common.util;

public class SWCDbUtil {
}
