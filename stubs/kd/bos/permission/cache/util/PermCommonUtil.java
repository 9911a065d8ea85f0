// Stand-in for the host platform's PermCommonUtil.
package kd.bos.permission.cache.util;

public class PermCommonUtil {
}
