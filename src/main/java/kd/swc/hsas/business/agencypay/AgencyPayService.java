/*
 * Decides whether the current user may see an agency-pay row by checking the pay detail the row
 * references. Both row kinds go through hasPermOnDetail. It reloads the detail's org and admin
 * org, then checks in turn the permission item, the org scope and the admin-org scope, all under
 * one app and entity. Any failed step denies.
 */
package kd.swc.hsas.business.agencypay;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 代发单行的数据权限：行上薪资发放明细的组织与行政组织须在用户的权限范围内，且用户有该权限项
 */
public class AgencyPayService {

    private static final String APP_ID = "/UHMBBGZQ65X";

    private static final String ENTITY = "hsas_paydetail";

    /** 查询权限 */
    private static final String VIEW_PERM = "47150e89000000ac";

    /**
     * Permission item checked for every row; the no-argument constructor uses the view item.
     */
    private final String permItem;

    public AgencyPayService() {
        this(VIEW_PERM);
    }

    public AgencyPayService(String permItem) {
        this.permItem = permItem;
    }

    /** A row of entryentity (paydetail). */
    public boolean hasPerm(DynamicObject row) {
        return hasPermOnDetail(row.getDynamicObject("paydetail"));
    }

    /** A row of entryentity_show (paydetail_show). */
    public boolean hasPermOnShowEnt(DynamicObject row) {
        return hasPermOnDetail(row.getDynamicObject("paydetail_show"));
    }

    private boolean hasPermOnDetail(DynamicObject payDetail) {
        // Super users pass before the pay detail is even read.
        if (SWCPermissionServiceHelper.isSuperUser()) {
            return true;
        }
        if (payDetail == null) {
            return false;
        }
        // The row holds a reference; its org and admin org are read from the pay detail itself.
        payDetail = QueryServiceHelper.queryOne("hsas_paydetail", "id,org.id,adminorg.id",
            new QFilter[] {new QFilter("id", "=", payDetail.getPkValue())});
        // A reference whose pay detail no longer exists denies.
        if (payDetail == null) {
            return false;
        }
        long userId = Long.parseLong(kd.bos.context.RequestContext.get().getUserId());
        if (!SWCPermissionServiceHelper.hasPerm(userId, APP_ID, ENTITY, permItem)) {
            return false;
        }
        HasPermOrgResult orgs = SWCPermissionServiceHelper.getPermOrgs(APP_ID, ENTITY, permItem);
        List<Long> permOrgs = orgs.getHasPermOrgs();
        // The org check is skipped when the user has all-org permission; otherwise a null org
        // list, or one without the detail's org, denies.
        if (!orgs.hasAllOrgPerm() && (permOrgs == null || !permOrgs.contains(payDetail.getLong("org.id")))) {
            return false;
        }
        Set<Long> adminOrgs = SWCPermissionServiceHelper.getAdminOrgSetByPermItem(APP_ID, ENTITY, permItem, Boolean.TRUE);
        // A null admin-org set, or a detail with no admin org (id 0), passes; only a set that
        // lacks the admin org id denies.
        return adminOrgs == null || payDetail.getLong("adminorg.id") == 0L || adminOrgs.contains(payDetail.getLong("adminorg.id"));
    }
}
