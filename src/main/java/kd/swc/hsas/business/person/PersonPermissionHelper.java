package kd.swc.hsas.business.person;

/**
 * PersonPermissionHelper
 */
public class PersonPermissionHelper {
}
