package kd.swc.hsas.business.calpayrolltask;

/**
 * CalPayrollTaskHelper
 */
public class CalPayrollTaskHelper {
}
