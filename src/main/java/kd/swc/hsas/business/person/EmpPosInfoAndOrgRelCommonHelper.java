package kd.swc.hsas.business.person;

/**
 * EmpPosInfoAndOrgRelCommonHelper
 */
public class EmpPosInfoAndOrgRelCommonHelper {
}
