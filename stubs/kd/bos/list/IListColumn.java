// Stand-in for the host platform's IListColumn.
package kd.bos.list;

public interface IListColumn {
    default String getListFieldKey() {
        return null;
    }

    default void setFixed(boolean fixed) {
    }
}
