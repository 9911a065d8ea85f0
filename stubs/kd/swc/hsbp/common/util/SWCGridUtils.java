// Stand-in for the shared library's s w c grid utils.
package kd.swc.hsbp.common.util;

public class SWCGridUtils {
}
