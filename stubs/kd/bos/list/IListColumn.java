// Stand-in for the host platform's i list column.
package kd.bos.list;

public interface IListColumn {
}
