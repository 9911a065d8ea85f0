// Stand-in for the host platform's EntryGridBindDataEvent: a grid page being bound (rows, data, first row index).
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.RowDataEntity;

/**
 * Holds the bound rows, data map and first row index exactly as passed in.
 */
public class EntryGridBindDataEvent extends EventObject {
    private final List<RowDataEntity> rows;
    private final Map<String, Object> data;
    private final int startIndex;

    public EntryGridBindDataEvent(Object source, List<RowDataEntity> rows, Map<String, Object> data, int startIndex) {
        super(source);
        this.rows = rows;
        this.data = data;
        this.startIndex = startIndex;
    }

    public List<RowDataEntity> getRows() {
        return rows;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public int getStartIndex() {
        return startIndex;
    }
}
