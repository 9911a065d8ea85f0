package kd.swc.hsas.business.service;

/**
 * HSASPermissionServiceHelper
 */
public class HSASPermissionServiceHelper {

    /** The user's right on an entity of this application. */
    public static boolean hasPerm(String entity, String permItemId) {
        return kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper.hasPerm(
            Long.parseLong(kd.bos.context.RequestContext.get().getUserId()), "/UHMBBGZQ65X", entity, permItemId);
    }
}
