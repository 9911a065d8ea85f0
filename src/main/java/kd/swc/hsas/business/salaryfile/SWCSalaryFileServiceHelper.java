package kd.swc.hsas.business.salaryfile;

/**
 * SWCSalaryFileServiceHelper
 */
public class SWCSalaryFileServiceHelper {
}
