package kd.swc.hsas.formplugin.web.onhold;

import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.formplugin.web.SWCCoreBaseBillList;

/**
 *薪酬档案F7列表插件
 *
 */
public class OnHoldSalaryfileF7List extends SWCCoreBaseBillList {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> list = e.getQFilters();
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        HasPermOrgResult result = PermissionServiceHelper.getUserHasPermOrgs(userId);
        // A second check is scoped to this permission item and the salary-file entity.
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("/UHMBBGZQ65X", "hsas_salaryfile");
        // Users with all-org permission in both checks get no extra filters at all.
        if (result.hasAllOrgPerm() && hasPermOrgResult.hasAllOrgPerm()) {
            return;
        }
        // The org filter is added only when the scoped check is not all-org.
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            List<Long> orgList = hasPermOrgResult.getHasPermOrgs();
            list.add(new QFilter("org", "in", orgList));
        }

        Set<Long> empgrpSet = (Set)SWCMServiceUtils.invokeHRMPService("hbss", "IHBSSPermService", "getEmpgrpSetByPermItem",
                new Object[]{userId, "/UHMBBGZQ65X", "hsas_salaryfile", "47150e89000000ac"});
        Set<Long> adminOrgSet = (Set)SWCMServiceUtils.invokeHRMPService("hbss", "IHBSSPermService", "getAdminOrgSetByPermItem",
                new Object[]{userId, "/UHMBBGZQ65X", "hsas_salaryfile", "47150e89000000ac", true});

        // The admin-org and employee-group filters are always added once either check is not
        // all-org.
        QFilter adminOrgFilter = new QFilter("adminorg.id", "in", adminOrgSet);
        list.add(adminOrgFilter);

        QFilter empgroupFilter = new QFilter("empgroup", "in", empgrpSet);
        list.add(empgroupFilter);
    }

}
