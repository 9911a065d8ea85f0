package kd.swc.hsas.business.cal.helper;

/**
 * PaySalarySlipHelper
 */
public class PaySalarySlipHelper {
}
