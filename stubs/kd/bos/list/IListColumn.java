// Stand-in for the host platform's IListColumn.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();
    default void setFixed(boolean fixed) {
    }
}
