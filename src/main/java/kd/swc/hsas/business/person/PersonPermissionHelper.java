package kd.swc.hsas.business.person;

import kd.bos.dataentity.resource.ResManager;

/**
 * PersonPermissionHelper
 */
public class PersonPermissionHelper {
    /** The tip for an operation the user holds no permission for on an entity. */
    public static String getNoPermTips(String entityName, String opName) {
        return String.format(ResManager.loadKDString("无“%1$s”的“%2$s”操作的功能权限。", "PersonPermissionHelper_0", "swc-hsas-business"),
            entityName, opName);
    }
}
