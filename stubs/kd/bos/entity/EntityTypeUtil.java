// Stand-in for the host platform's entity type util.
package kd.bos.entity;

public class EntityTypeUtil {
}
