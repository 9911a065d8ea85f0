package kd.swc.hsas.business.person;

/**
 * PersonHelper
 */
public class PersonHelper {
}
