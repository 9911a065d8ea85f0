// Stand-in for the shared library's SWCImageUrlUtil.
package kd.swc.hsbp.common.util;

public class SWCImageUrlUtil {

    /** A stored image path as a full URL of the file service. */
    public static String getImageFullUrl(String path) {
        return path == null ? null : path.startsWith("http") ? path : "/fileserver/" + (path.startsWith("/") ? path.substring(1) : path);
    }
}
