// Stand-in for the host platform's operation locks, over DataMutex.
package kd.bos.form.operate;

import kd.bos.mutex.DataMutex;

/**
 * Locks via DataMutex in one fixed group; a refusal appends "locked".
 */
public class MutexHelper {
    public static String getMutexGroupId(String entityKey, String operationKey) {
        return "default";
    }

    public static boolean require(String entityKey, Object pkId, String operationKey, StringBuilder message) {
        boolean ok = DataMutex.create().require(String.valueOf(pkId), getMutexGroupId(entityKey, operationKey), entityKey, operationKey);
        if (!ok) {
            message.append("locked");
        }
        return ok;
    }

    public static boolean release(String entityKey, String operationKey, Object pkId) {
        return DataMutex.create().release(String.valueOf(pkId), getMutexGroupId(entityKey, operationKey), entityKey);
    }
}
