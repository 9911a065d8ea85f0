// Stand-in for the shared library's image helper: a stored image path as a full URL of the local file server.
package kd.swc.hsbp.common.util;

public class SWCImageUrlUtil {
    /** A stored image path as a full URL of the (local) file server. */
    public static String getImageFullUrl(String path) {
        if (path == null || path.startsWith("http")) {
            return path;
        }
        return "http://localhost/fileserver/" + (path.startsWith("/") ? path.substring(1) : path);
    }
}
