package kd.swc.hsas.business.file;

import kd.bos.context.RequestContext;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * Permission checks of the pages inside a salary file.
 */
public class SalaryFilePermissionHelper {
    /** The user's right on the work experience inside a file (hsas_empposorgrel_enthis). */
    public static boolean hasEmpPosOrgGelPerm(String permItemId) {
        return SWCPermissionServiceHelper.hasPerm(Long.parseLong(RequestContext.get().getUserId()), "/UHMBBGZQ65X",
            "hsas_empposorgrel_enthis", permItemId);
    }
}
