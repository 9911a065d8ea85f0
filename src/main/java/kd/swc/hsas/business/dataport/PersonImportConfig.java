package kd.swc.hsas.business.dataport;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.impt.SheetHandler;

/**
 * PersonImportConfig: one import from the importing page: the page (whose cache shows the
 * progress), the import log, the uploaded file and the imported entity, and the rows the
 * resolveExcel step read for the importData step.
 */
public class PersonImportConfig {
    private final IFormView view;
    private final Object logId;
    private final String url;
    private final String entityId;
    private final List<SheetHandler.ParsedRow> rows = new ArrayList<>();

    public PersonImportConfig(IFormView view, Object logId, String url, String entityId) {
        this.view = view;
        this.logId = logId;
        this.url = url;
        this.entityId = entityId;
    }

    public IFormView getView() {
        return view;
    }

    public Object getLogId() {
        return logId;
    }

    public String getUrl() {
        return url;
    }

    public String getEntityId() {
        return entityId;
    }

    /** The sheet's rows, header rows included. */
    public List<SheetHandler.ParsedRow> getRows() {
        return rows;
    }
}
