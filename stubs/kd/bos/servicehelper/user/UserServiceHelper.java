// Stand-in for the host platform's UserServiceHelper.
package kd.bos.servicehelper.user;

public class UserServiceHelper {

    /** The user's row (id, name) from the store's bos_user, or one named after the run user. */
    public static java.util.Map<String, Object> getUserInfoByID(long userId) {
        java.util.Map<String, Object> info = new java.util.HashMap<>();
        kd.bos.dataentity.entity.DynamicObject user = host.Store.byId("bos_user", userId);
        info.put("id", userId);
        info.put("name", user != null ? user.getString("name")
            : String.valueOf(userId).equals(kd.bos.context.RequestContext.get().getUserId()) ? kd.bos.context.RequestContext.get().getUserName() : "user" + userId);
        return info;
    }
}
