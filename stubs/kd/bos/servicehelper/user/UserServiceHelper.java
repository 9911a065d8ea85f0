// Stand-in for the host platform's UserServiceHelper.
package kd.bos.servicehelper.user;

public class UserServiceHelper {
}
