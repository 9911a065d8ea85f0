// Stand-in for the shared library's ProrationConstants.
package kd.swc.hsbp.common.constants;

public class ProrationConstants {
}
