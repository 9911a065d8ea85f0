// Stand-in for the host platform's EntityTypeUtil.
package kd.bos.entity;

public class EntityTypeUtil {
}
