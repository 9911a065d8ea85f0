// Stand-in for the host platform's sheet row handler: ExcelReader hands it each row of the first sheet, cells as text by column index.
package kd.bos.impt;

import java.util.Map;
import java.util.TreeMap;

public abstract class SheetHandler {
    public abstract void handleRow(ParsedRow row);

    /** One row: its 0-based number and its non-blank cells as text by 0-based column. */
    public static class ParsedRow {
        private final int rowNum;
        private final Map<Integer, String> data = new TreeMap<>();

        public ParsedRow(int rowNum) {
            this.rowNum = rowNum;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }

        public String get(int column) {
            return data.get(column);
        }

        public boolean isEmpty() {
            return data.isEmpty();
        }

        public void put(int column, String value) {
            data.put(column, value);
        }
    }
}
