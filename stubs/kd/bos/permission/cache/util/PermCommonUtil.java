// Stand-in for the host platform's perm common util.
package kd.bos.permission.cache.util;

public class PermCommonUtil {
}
