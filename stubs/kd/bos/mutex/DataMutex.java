// Stand-in for the host platform's data locks: one holder per (object, group, entity), kept in memory for the run.
package kd.bos.mutex;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class DataMutex implements AutoCloseable {
    private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    public static void clearAll() {
        LOCKS.clear();
    }

    private static String key(String dataObjId, String groupId, String entityKey) {
        return entityKey + "/" + groupId + "/" + dataObjId;
    }

    /** Takes the lock unless another user holds it. */
    public boolean require(String dataObjId, String groupId, String entityKey, String operationKey) {
        RequestContext ctx = RequestContext.get();
        Map<String, String> info = new HashMap<>();
        info.put("userid", ctx.getUserId());
        info.put("username", ctx.getUserName());
        info.put("opkey", operationKey);
        Map<String, String> held = LOCKS.putIfAbsent(key(dataObjId, groupId, entityKey), info);
        return held == null || ctx.getUserId().equals(held.get("userid"));
    }

    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        return LOCKS.get(key(dataObjId, groupId, entityKey));
    }

    public boolean release(String dataObjId, String groupId, String entityKey) {
        // the plug-ins call release(id, entity, operation): the operation's lock is in the default group
        return LOCKS.remove(key(dataObjId, groupId, entityKey)) != null
            || LOCKS.remove(key(dataObjId, kd.bos.form.operate.MutexHelper.getMutexGroupId(groupId, entityKey), groupId)) != null;
    }

    @Override
    public void close() throws java.io.IOException {
    }
}
