// Stand-in for the host platform's permission service helper.
package kd.bos.servicehelper.permission;

public class PermissionServiceHelper {
}
