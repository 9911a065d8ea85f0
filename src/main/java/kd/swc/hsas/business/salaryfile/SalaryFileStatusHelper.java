package kd.swc.hsas.business.salaryfile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Status checks of salary files: whether a file (or the file of a work experience) is abandoned (status E).
 */
public class SalaryFileStatusHelper {
    private static final String STATUS_ABANDONED = "E";

    /** True when the salary file exists and is abandoned. */
    public static boolean validateIsAbandonBySalaryFile(Object salaryFileId) {
        if (salaryFileId == null) {
            return false;
        }
        DynamicObject file = new SWCDataServiceHelper("hsas_salaryfile").queryOne("status", Long.valueOf(String.valueOf(salaryFileId)));
        return file != null && STATUS_ABANDONED.equals(file.getString("status"));
    }

    /** True when the salary file of a work experience (hsas_empposorgrel) is abandoned. */
    public static boolean validateIsAbandonByEmpPosOrgRel(Long empPosOrgRelId) {
        if (empPosOrgRelId == null) {
            return false;
        }
        DynamicObject rel = new SWCDataServiceHelper("hsas_empposorgrel").queryOne("salaryfile", empPosOrgRelId);
        return rel != null && rel.get("salaryfile") != null && validateIsAbandonBySalaryFile(rel.getLong("salaryfile.id"));
    }
}
