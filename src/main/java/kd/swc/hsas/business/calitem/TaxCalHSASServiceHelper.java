package kd.swc.hsas.business.calitem;

/**
 * TaxCalHSASServiceHelper
 */
public class TaxCalHSASServiceHelper {
}
