package kd.swc.hsas.common.constants;

/**
 * PersonConstants
 */
public class PersonConstants {
}
