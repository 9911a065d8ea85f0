// Stand-in for the host platform's algo RowMeta: the column names of a DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class RowMeta {
    private final List<String> names;

    public RowMeta(List<String> names) {
        this.names = new ArrayList<>(names);
    }

    public String[] getFieldNames() {
        return names.toArray(new String[0]);
    }

    public int getFieldCount() {
        return names.size();
    }

    public int getFieldIndex(String name) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        return "RowMeta[" + String.join(", ", names) + "]";
    }
}
