// Stand-in for the host platform's collection utils.
package kd.bos.orm.util;

public class CollectionUtils {
}
