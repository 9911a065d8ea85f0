package kd.swc.hsas.business.salaryfile;

/**
 * SalaryTaxFileRelHelper
 */
public class SalaryTaxFileRelHelper {
}
