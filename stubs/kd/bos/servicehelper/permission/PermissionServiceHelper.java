// Stand-in for the host platform's permission service: the organisations the run user holds rights in (a super user: all).
package kd.bos.servicehelper.permission;

public class PermissionServiceHelper {
    /** The organisations the user holds rights in; a super user holds all. */
    public static kd.bos.permission.api.HasPermOrgResult getUserHasPermOrgs(Long userId) {
        return new kd.bos.permission.api.HasPermOrgResult(host.Permissions.isSuperUser(), host.Permissions.orgs());
    }
}
