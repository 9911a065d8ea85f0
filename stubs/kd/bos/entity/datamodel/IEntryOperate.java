// Stand-in for the host platform's i entry operate.
package kd.bos.entity.datamodel;

public interface IEntryOperate {
}
