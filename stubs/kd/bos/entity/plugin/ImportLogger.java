// Stand-in for the host platform's import logger: the progress record of one import (rows, counts, error text, error file), kept as JSON.
package kd.bos.entity.plugin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ImportLogger {
    private int progress;
    private int rowindex;
    private int lastrowindex;
    private int total;
    private int failed;
    private String err;
    private String errFile;
    private StringBuilder log = new StringBuilder();

    public static String formatException(Throwable e) {
        StringWriter w = new StringWriter();
        e.printStackTrace(new PrintWriter(w));
        return e + System.lineSeparator() + w;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getRowindex() {
        return rowindex;
    }

    public void setRowindex(int rowindex) {
        this.rowindex = rowindex;
    }

    public int getLastrowindex() {
        return lastrowindex;
    }

    public void setLastrowindex(int lastrowindex) {
        this.lastrowindex = lastrowindex;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getFailed() {
        return failed;
    }

    public void setFailed(int failed) {
        this.failed = failed;
    }

    public String getErr() {
        return err;
    }

    public void setErr(String err) {
        this.err = err;
    }

    public String getErrFile() {
        return errFile;
    }

    public void setErrFile(String errFile) {
        this.errFile = errFile;
    }

    public String getLog() {
        return log.toString();
    }

    public void setLog(String text) {
        this.log = new StringBuilder(text == null ? "" : text);
    }

    /** Adds a line to the log text. */
    public ImportLogger log(String line) {
        log.append(line).append(System.lineSeparator());
        return this;
    }

    @Override
    public String toString() {
        return log.toString();
    }

    private final Map<Integer, List<ImportLog>> logCache = new TreeMap<>();

    private int ticks;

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
