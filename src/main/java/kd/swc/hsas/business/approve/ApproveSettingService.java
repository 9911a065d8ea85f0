package kd.swc.hsas.business.approve;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 审批单模板的数据查询
 */
public class ApproveSettingService {

    private ApproveSettingService() {
    }

    /**
     * Enabled salary items (hsbs_salaryitem) with their item type, for the overview field picker
     * of the given form: salaryitemtypeid, salaryitemtypename, id, name, datatype.storagetype.
     */
    public static DataSet getSalaryItem(String entityNum) {
        QFilter filter = new QFilter("enable", "=", "1");
        return QueryServiceHelper.queryDataSet("ApproveSettingService.getSalaryItem." + entityNum, "hsbs_salaryitem",
            "salaryitemtype.id as salaryitemtypeid, salaryitemtype.name as salaryitemtypename, id, name, datatype.storagetype",
            new QFilter[] {filter}, "salaryitemtype.id, id");
    }
}
