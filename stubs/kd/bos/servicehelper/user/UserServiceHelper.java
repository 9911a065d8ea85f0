// Stand-in for the host platform's user service: a user's stored row (bos_user) as a map.
package kd.bos.servicehelper.user;

public class UserServiceHelper {
    /** A user's row of bos_user as a map (id, name, number), or null when there is none. */
    public static java.util.Map<String, Object> getUserInfoByID(long userId) {
        kd.bos.dataentity.entity.DynamicObject user = host.Store.byId("bos_user", userId);
        return user == null ? null : new java.util.LinkedHashMap<>(user.values());
    }
}
