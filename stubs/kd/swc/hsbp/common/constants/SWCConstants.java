// Stand-in for the shared library's SWCConstants.
package kd.swc.hsbp.common.constants;

public class SWCConstants {
}
