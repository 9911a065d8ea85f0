package kd.swc.hsas.business.paysalarysetting;

/**
 * PaySalarySettingHelper
 */
public class PaySalarySettingHelper {
}
