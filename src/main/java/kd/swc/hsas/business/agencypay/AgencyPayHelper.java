package kd.swc.hsas.business.agencypay;

/**
 * AgencyPayHelper
 */
public class AgencyPayHelper {
}
