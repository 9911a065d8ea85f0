package kd.swc.hsas.business.salaryrpt;

/**
 * SalaryRptService
 */
public class SalaryRptService {
}
