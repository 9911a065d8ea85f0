// Stand-in for the shared library's SWCConstants.
package kd.swc.hsbp.common.constants;

public class SWCConstants {
    public static final String NEW_LINE = "\r\n";

    /** The route of the payroll database. */
    public static final String SWC_ROUETE = "swc";

    public static final String PAY_ROLL_MANAGEMENT = "payrollmanagement";
}
