// Stand-in for the host platform's import log: messages by row, progress ticks, failed and saved counts.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ImportLogger {
    private final Map<Integer, List<ImportLog>> logCache = new TreeMap<>();
    private int ticks;
    private int failed;
    private int saved;

    public synchronized ImportLogger log(Integer rowIndex, String message) {
        logCache.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(new ImportLog(rowIndex, message));
        return this;
    }

    public synchronized Map<Integer, List<ImportLog>> getLogCache() {
        return logCache;
    }

    public synchronized ImportLogger tick() {
        ticks++;
        return this;
    }

    public synchronized ImportLogger fail() {
        failed++;
        return this;
    }

    public synchronized ImportLogger success() {
        saved++;
        return this;
    }

    public int getTicks() {
        return ticks;
    }

    public int getFailed() {
        return failed;
    }

    public int getSaved() {
        return saved;
    }

    /** One message of a row. */
    public static class ImportLog {
        private final int rowIndex;
        private final String message;

        public ImportLog(int rowIndex, String message) {
            this.rowIndex = rowIndex;
            this.message = message;
        }

        public int getRowIndex() {
            return rowIndex;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return message;
        }
    }
}
