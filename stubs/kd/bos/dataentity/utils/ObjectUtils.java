// Stand-in for the host platform's object utils.
package kd.bos.dataentity.utils;

public class ObjectUtils {
}
