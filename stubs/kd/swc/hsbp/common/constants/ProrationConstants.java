// Stand-in for the shared library's proration constants: the fixed salary items of a proration rule's numerator and denominator.
package kd.swc.hsbp.common.constants;

public class ProrationConstants {

    /** The fixed salary items whose formulas may be a proration rule's numerator and denominator. */
    public static final Long NUMERATOR_SALARYITEM_ID = 1010L;

    public static final Long DENOMINATOR_SALARYITEM_ID = 1020L;
}
