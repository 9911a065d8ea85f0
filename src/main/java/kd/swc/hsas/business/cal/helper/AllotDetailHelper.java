package kd.swc.hsas.business.cal.helper;

/**
 * AllotDetailHelper
 */
public class AllotDetailHelper {
}
