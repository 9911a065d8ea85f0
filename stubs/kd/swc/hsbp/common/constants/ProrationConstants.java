// Stand-in for the shared library's proration constants.
package kd.swc.hsbp.common.constants;

public class ProrationConstants {
}
