package kd.swc.hsas.business.person;

/**
 * PersonSalaryParamCheckHelper
 */
public class PersonSalaryParamCheckHelper {
}
