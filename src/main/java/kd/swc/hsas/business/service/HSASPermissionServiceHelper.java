package kd.swc.hsas.business.service;

/**
 * HSASPermissionServiceHelper
 */
public class HSASPermissionServiceHelper {
}
