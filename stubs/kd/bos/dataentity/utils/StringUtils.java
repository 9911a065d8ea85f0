// Stand-in for the host platform's string utils.
package kd.bos.dataentity.utils;

public class StringUtils {
}
