// Stand-in for the host platform's permission service: the run user's permitted orgs (host.Permissions).
package kd.bos.permission.service;

import host.Permissions;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceImpl {
    public HasPermOrgResult getUserHasPermOrgs(long userId) {
        return new HasPermOrgResult(Permissions.isSuperUser(), Permissions.orgs());
    }
}
