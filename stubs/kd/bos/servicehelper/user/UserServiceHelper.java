// Stand-in for the host platform's user service helper.
package kd.bos.servicehelper.user;

public class UserServiceHelper {
}
