// Stand-in for the host platform's CollectionUtils.
package kd.bos.workflow.bpmn.converter.util;

public class CollectionUtils {
    public static boolean isEmpty(java.util.Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(java.util.Collection<?> collection) {
        return !isEmpty(collection);
    }
}
