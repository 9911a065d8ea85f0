package kd.swc.hsas.business.person;

import kd.bos.context.RequestContext;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * PersonPermissionHelper
 */
public class PersonPermissionHelper {

    /** The user's right on people's assignments (hsas_empposinfo). */
    public static boolean hasEmpPosInfoPerm(String permItemId) {
        return SWCPermissionServiceHelper.hasPerm(Long.parseLong(RequestContext.get().getUserId()), "/UHMBBGZQ65X", "hsas_empposinfo", permItemId);
    }

    /** The user's right on people (hsas_person). */
    public static boolean hasPersonPerm(String permItemId) {
        return SWCPermissionServiceHelper.hasPerm(Long.parseLong(RequestContext.get().getUserId()), "/UHMBBGZQ65X", "hsas_person", permItemId);
    }

    /** "No right to <operation> <what>". */
    public static String getNoPermTips(String what, String operation) {
        return SWCPermissionServiceHelper.getNoPermTips(operation + what);
    }
}
