// Stand-in for the host platform's IEntryOperate.
package kd.bos.entity.datamodel;

public interface IEntryOperate {
}
