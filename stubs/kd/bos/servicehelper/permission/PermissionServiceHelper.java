// Stand-in for the host platform's PermissionServiceHelper.
package kd.bos.servicehelper.permission;

public class PermissionServiceHelper {
}
