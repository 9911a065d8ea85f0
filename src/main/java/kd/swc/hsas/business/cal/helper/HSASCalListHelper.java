package kd.swc.hsas.business.cal.helper;

/**
 * HSASCalListHelper
 */
public class HSASCalListHelper {
}
