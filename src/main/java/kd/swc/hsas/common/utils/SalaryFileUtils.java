package kd.swc.hsas.common.utils;

/**
 * SalaryFileUtils
 */
public class SalaryFileUtils {
}
