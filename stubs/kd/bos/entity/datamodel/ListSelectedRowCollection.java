// Stand-in for the host platform's selected list rows: their primary keys, entry keys and list row indexes.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collection;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    public ListSelectedRowCollection() {
    }

    public ListSelectedRowCollection(Collection<ListSelectedRow> rows) {
        super(rows);
    }

    public Object[] getPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getPrimaryKeyValue).distinct().toArray();
    }

    public Object[] getEntryPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getEntryPrimaryKeyValue).toArray();
    }

    public void addAll(ListSelectedRowCollection rows) {
        super.addAll(rows);
    }

    /** The list row indexes of the selected rows. */
    public int[] getRowKeys() {
        int[] keys = new int[size()];
        for (int i = 0; i < size(); i++) {
            keys[i] = get(i).getRowKey();
        }
        return keys;
    }
}
