// Stand-in for the shared library's SWCJSONUtils.
package kd.swc.hsbp.common.util;

public class SWCJSONUtils {

    /** Parses a JSON array into a collection of the given kind holding elements of the given type. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T extends java.util.Collection, E> T cast(String json, Class<T> collectionType, Class<E> elementType)
        throws java.io.IOException {
        return kd.hr.hbp.common.util.HRJSONUtils.cast(json, collectionType, elementType);
    }
}
