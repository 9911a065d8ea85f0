package kd.swc.hsas.business.person;

/**
 * EmpPosInfoSyncHelper
 */
public class EmpPosInfoSyncHelper {
}
