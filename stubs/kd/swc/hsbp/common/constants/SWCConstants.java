// Stand-in for the shared library's payroll constants: the line break and the payroll database route.
package kd.swc.hsbp.common.constants;

public class SWCConstants {
    public static final String NEW_LINE = "\r\n";

    /** The route of the payroll database. */
    public static final String SWC_ROUETE = "swc";
}
