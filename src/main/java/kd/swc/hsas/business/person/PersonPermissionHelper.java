package kd.swc.hsas.business.person;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.context.RequestContext;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * PersonPermissionHelper
 */
public class PersonPermissionHelper {
    /** The tip for an operation the user holds no permission for on an entity. */
    public static String getNoPermTips(String entityName, String opName) {
        return String.format(ResManager.loadKDString("无“%1$s”的“%2$s”操作的功能权限。", "PersonPermissionHelper_0", "swc-hsas-business"),
            entityName, opName);
    }

    /** The user's right on people's assignments (hsas_empposinfo). */
    public static boolean hasEmpPosInfoPerm(String permItemId) {
        return SWCPermissionServiceHelper.hasPerm(Long.parseLong(RequestContext.get().getUserId()), "/UHMBBGZQ65X", "hsas_empposinfo", permItemId);
    }

    /** The user's right on people (hsas_person). */
    public static boolean hasPersonPerm(String permItemId) {
        return SWCPermissionServiceHelper.hasPerm(Long.parseLong(RequestContext.get().getUserId()), "/UHMBBGZQ65X", "hsas_person", permItemId);
    }
}
