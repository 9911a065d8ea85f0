// Stand-in for the host platform's batch of entry rows: field values by row.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        for (String f : fields) {
            this.fields.add(f);
        }
    }

    public void addField(String... names) {
        for (String f : names) {
            fields.add(f);
        }
    }

    public TableValueSetter addRow(Object... values) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < values.length && i < fields.size(); i++) {
            row.put(fields.get(i), values[i]);
        }
        rows.add(row);
        return this;
    }

    public void set(String field, Object value, int row) {
        while (rows.size() <= row) {
            rows.add(new LinkedHashMap<>());
        }
        rows.get(row).put(field, value);
    }

    public int getCount() {
        return rows.size();
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public void clear() {
        rows.clear();
    }

    /** A field with its first values (the rows added later follow the field order). */
    public void addField(String name, Object... values) {
        fields.add(name);
        for (int i = 0; i < values.length; i++) {
            set(name, values[i], i);
        }
    }

}
