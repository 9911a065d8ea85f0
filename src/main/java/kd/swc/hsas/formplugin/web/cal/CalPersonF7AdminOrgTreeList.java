/*
 * Limits an admin-org tree to the organizations returned by a permission lookup on the
 * hsas_caltablelist entity, filtering through the adminorg field instead of an extra filter.
 */
package kd.swc.hsas.formplugin.web.cal;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCAdminOrgTreeList;

/**
 * 〈薪酬核算〉
 *
 */
public class CalPersonF7AdminOrgTreeList extends SWCAdminOrgTreeList {

    @Override
    protected String getAdminOrgPermFilterField() {
        // 控制权限组织的字段名
        String field = "adminorg";
        return field;
    }

    @Override
    protected List<Long> getPermOrgs() {
        // 获取用户有功能权限的行政组织
        String permEntity = "hsas_caltablelist";
        // Both literal ids are passed to the helper unchanged, along with TRUE as its last
        // argument.
        String permItemId = "0=KX5+RHU1BC";
        Set<Long> adminOrgIds = SWCPermissionServiceHelper
                .getAdminOrgSetByPermItem("/UHMBBGZQ65X", permEntity, permItemId, Boolean.TRUE);

        // The set is copied into a list in the set's iteration order.
        return Lists.newArrayList(adminOrgIds);
    }

    @Override
    protected QFilter getPermFilter() {
        // 已通过有权限的组织过滤，无需再过滤
        return null;
    }

}
