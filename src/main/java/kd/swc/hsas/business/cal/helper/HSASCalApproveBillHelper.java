package kd.swc.hsas.business.cal.helper;

/**
 * HSASCalApproveBillHelper
 */
public class HSASCalApproveBillHelper {
}
