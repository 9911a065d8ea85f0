package kd.swc.hsas.business.onhold.helper;

/**
 * OnHoldBillHelper
 */
public class OnHoldBillHelper {
}
