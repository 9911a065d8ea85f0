package kd.swc.hsas.business.cal.helper;

/**
 * CalTaskNewTplHelper
 */
public class CalTaskNewTplHelper {
}
