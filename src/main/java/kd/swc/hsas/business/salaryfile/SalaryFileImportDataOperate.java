package kd.swc.hsas.business.salaryfile;

/**
 * SalaryFileImportDataOperate
 */
public class SalaryFileImportDataOperate {
}
