/*
 * Holds one import's inputs and parse results, shared by the resolve run and the import run of the
 * task. The constructor reads the custom params "BillFormId", "Url" and "taskId" from the view's
 * show parameter and keeps the view's page cache. The resolve run fills columnKeys and rows and
 * then sets resolved. The import run refuses to start unless resolved is true, so both runs must
 * be given this same instance.
 */
package kd.swc.hsas.business.cal.impt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * 核算列表引入的配置与解析结果：文件地址、任务、日志，以及解析出的列标识和数据行
 */
public class HSASCalTableImportConfig {
    private final IPageCache pageCache;
    private final Object logId;
    private final String pageId;
    private final String billFormId;
    private final String url;
    private final Long taskId;
    /**
     * Indexed by spreadsheet column; a column with no key stays null.
     */
    private final List<String> columnKeys = new ArrayList<>(16);
    /** 行号（0 起）→ 列标识 → 文本 */
    private final Map<Integer, Map<String, String>> rows = new LinkedHashMap<>(16);
    /**
     * Volatile because the resolve run writes it on one worker thread and the import run reads it
     * on another.
     */
    private volatile boolean resolved;

    public HSASCalTableImportConfig(IFormView view, Object logId, String pageId) {
        FormShowParameter parameter = view.getFormShowParameter();
        this.pageCache = view.getPageCache();
        this.logId = logId;
        this.pageId = pageId;
        this.billFormId = parameter.getCustomParam("BillFormId");
        this.url = parameter.getCustomParam("Url");
        Object task = parameter.getCustomParam("taskId");
        // Parsed through toString, so a Long or a numeric string both work; non-numeric text
        // throws NumberFormatException here.
        this.taskId = task == null ? null : Long.valueOf(task.toString());
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public Object getLogId() {
        return logId;
    }

    public String getPageId() {
        return pageId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public String getUrl() {
        return url;
    }

    public Long getTaskId() {
        return taskId;
    }

    /**
     * Returns the live list, not a copy; the import task fills it in place.
     */
    public List<String> getColumnKeys() {
        return columnKeys;
    }

    public Map<Integer, Map<String, String>> getRows() {
        return rows;
    }

    public boolean isResolved() {
        return resolved;
    }

    public void setResolved(boolean resolved) {
        this.resolved = resolved;
    }
}
