/*
 * Wraps the platform permission helper for this application's entities and lists enabled employee
 * groups. The first three permission methods pass the fixed application id with the view
 * permission item, while hasPerm takes the permission item from its caller and checks it for the
 * current user.
 */
package kd.swc.hsas.business.service;

import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.orm.query.QFilter;
import java.util.stream.Collectors;
import java.util.Set;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * HSASPermissionServiceHelper
 */
public class HSASPermissionServiceHelper {
    /**
     * Passed by the org, admin org and employee group permission queries below.
     */
    private static final String APP_ID = "/UHMBBGZQ65X";
    private static final String PERM_VIEW = "47150e89000000ac";

    /** 有查询权限的核算组织 */
    public static HasPermOrgResult getPermOrgs(String entity) {
        return SWCPermissionServiceHelper.getPermOrgs(APP_ID, entity, PERM_VIEW);
    }

    /** 有查询权限的管理组织；null 表示全部 */
    public static Set<Long> getAdminOrgSetByPermItem(String entity) {
        return SWCPermissionServiceHelper.getAdminOrgSetByPermItem(APP_ID, entity, PERM_VIEW, true);
    }

    /** 薪资核算应用可用的人员组（hsbs_empgroup 中启用的） */
    public static List<Long> getEmpgroupByAppNumber() {
        DynamicObjectCollection groups = new SWCDataServiceHelper("hsbs_empgroup")
            .queryOriginalCollection("id,enable", new QFilter[] {new QFilter("enable", "!=", "0")});
        // Ids come back in the order the query returned the rows.
        return groups.stream().map(g -> g.getLong("id")).collect(Collectors.toList());
    }

    /** 有查询权限的人员组 */
    public static Set<Long> getEmpgrpSetByPermItem(String entity) {
        return SWCPermissionServiceHelper.getEmpgrpSetByPermItem(APP_ID, entity, PERM_VIEW);
    }

    /** The user's right on an entity of this application. */
    public static boolean hasPerm(String entity, String permItemId) {
        // The user id from the request context is parsed as a long, so a non-numeric id throws
        // NumberFormatException.
        return kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper.hasPerm(
            Long.parseLong(kd.bos.context.RequestContext.get().getUserId()), "/UHMBBGZQ65X", entity, permItemId);
    }
}
