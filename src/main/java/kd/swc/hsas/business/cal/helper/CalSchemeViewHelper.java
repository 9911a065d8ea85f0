package kd.swc.hsas.business.cal.helper;

/**
 * CalSchemeViewHelper
 */
public class CalSchemeViewHelper {
}
