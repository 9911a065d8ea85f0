// Stand-in for the shared library's s w c constants.
package kd.swc.hsbp.common.constants;

public class SWCConstants {
}
