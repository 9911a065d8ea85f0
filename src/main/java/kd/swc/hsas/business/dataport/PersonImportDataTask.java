/*
 * Runs one step of a person import per task. A resolveExcel task fills the shared config's row
 * list, and a later importData task reads that same list, so the two steps must run in that order
 * on the same PersonImportConfig. importData turns each non-empty data row into a
 * field-key-to-value map through the key row. It hands that map to importRow, which subclasses
 * override for other entities, and counts successes and failures. Progress JSON replaces the page
 * cache entry after every row and once more at the end. Failed rows are copied with their messages
 * into an uploaded error workbook that the import log points to.
 */
package kd.swc.hsas.business.dataport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.data.ImportLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.impt.ImportDataTask;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * PersonImportDataTask: one step of an import of payroll persons, run on the import pool. Step
 * "resolveExcel" reads the uploaded sheet (row 1 "caption # entity", row 2 field keys, row 3
 * captions, data from row 4); step "importData" saves each data row (a person and its personal
 * info) or logs why it cannot. After each row the progress goes as JSON into the importing page's
 * cache under Cached_Import_Logger (progress, rowindex, lastrowindex, total, succeed, failed, err);
 * failed rows are written to an error file kept in the import log.
 */
public class PersonImportDataTask implements Runnable {
    private static final Log logger = LogFactory.getLog(PersonImportDataTask.class);
    /**
     * Index of the first data row in the parsed list, since entries 0 to 2 are the title, key and
     * caption rows. It is also the smallest list size importData accepts and the number of header
     * rows copied into the error file.
     */
    protected static final int FIRST_DATA_ROW = 3;
    protected final RequestContext ctx;
    protected final PersonImportConfig conf;
    protected final String step;

    /**
     * The context is only stored here. run installs it on whichever thread executes the task,
     * before any service call is made.
     */
    public PersonImportDataTask(RequestContext ctx, PersonImportConfig conf, String step) {
        this.ctx = ctx;
        this.conf = conf;
        this.step = step;
    }

    /** The import log's key of an import on a page (the host's import log key). */
    public static String getCacheKey(String entityId, String pageId) {
        return ImportDataTask.getCacheKey(entityId, pageId);
    }

    @Override
    public void run() {
        // Set before either step so that the file service, data helpers and resource lookups below
        // run with the caller's context.
        RequestContext.set(ctx);
        try {
            if ("resolveExcel".equals(step)) {
                resolveExcel();
            } else {
                importData();
            }
        } catch (RuntimeException | IOException e) {
            logger.error("import " + conf.getEntityId() + " failed: " + e.getMessage());
            JSONObject progress = new JSONObject();
            progress.put("progress", -1);
            progress.put("err", e.getMessage());
            conf.getView().getPageCache().put("Cached_Import_Logger", progress.toJSONString());
            ImportLogHelper.append(conf.getLogId(), ImportLogger.formatException(e));
        }
    }

    private void resolveExcel() throws IOException {
        // Every row the reader reports, header rows included, is appended in the order reported.
        // importData finds the key row at index 1 and data from index 3 purely by position in this
        // list.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(conf.getUrl())) {
            new ExcelReader().read(in, new SheetHandler() {
                @Override
                public void handleRow(ParsedRow row) {
                    conf.getRows().add(row);
                }
            });
        }
    }

    private void importData() throws IOException {
        List<SheetHandler.ParsedRow> rows = conf.getRows();
        // Fewer than three parsed rows means the header rows are missing. Exactly three passes the
        // check, imports nothing and reports a total of 0.
        if (rows.size() < FIRST_DATA_ROW) {
            throw new IllegalStateException(ResManager.loadKDString("数据模板格式错误，请上传正确格式的数据模板", "PersonImportDataTask_0",
                "swc-hsas-business"));
        }
        // Row index 1 holds the field keys. Its column-to-key map decides which map key each data
        // cell is stored under.
        SheetHandler.ParsedRow keyRow = rows.get(1);
        ImportLogger importLogger = new ImportLogger();
        Map<Integer, String> failures = new LinkedHashMap<>();
        // One-based number of the sheet's last row. For example, a last row with zero-based number
        // 9 gives 10, and the final progress then reports rowindex 9 and lastrowindex 10.
        int lastRowIndex = rows.get(rows.size() - 1).getRowNum() + 1;
        int succeed = 0;
        int total = 0;
        // Numbers already claimed in this run are passed to importRow, so a number repeated inside
        // the same sheet is rejected before any database check.
        Set<String> seen = new HashSet<>();
        for (int i = FIRST_DATA_ROW; i < rows.size(); i++) {
            SheetHandler.ParsedRow row = rows.get(i);
            // Blank rows are skipped without being counted, so total holds only rows that were
            // attempted.
            if (row.isEmpty()) {
                continue;
            }
            total++;
            Map<String, String> values = new LinkedHashMap<>();
            // Only columns that have a key in the key row are carried over. For example, keys {0:
            // empnumber, 1: name} and cells {0: E01, 1: Ann} give {empnumber=E01, name=Ann}.
            keyRow.getData().forEach((col, key) -> values.put(key, row.get(col)));
            String error;
            try {
                // A runtime exception from one row becomes that row's error, so the remaining rows
                // still run. A null message falls back to the exception's toString.
                error = importRow(values, seen);
            } catch (RuntimeException e) {
                logger.error("import row " + (row.getRowNum() + 1) + " failed: " + e.getMessage());
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            if (error == null) {
                succeed++;
            } else {
                // failures is keyed by zero-based row number for the error file, while the logger
                // gets the one-based sheet row number.
                failures.put(row.getRowNum(), error);
                importLogger.log(row.getRowNum() + 1, error);
            }
            // Progress stays 99 until the last list entry is processed. If that entry is blank it
            // is skipped here, and the final writeProgress after the loop sets 100.
            writeProgress(row.getRowNum(), lastRowIndex, total, succeed, failures.size(), i == rows.size() - 1 ? 100 : 99);
        }
        importLogger.setTotal(total);
        importLogger.setFailed(failures.size());
        importLogger.setProgress(100);
        if (!failures.isEmpty()) {
            // The error file is built only when some row failed. Its URL is set on the logger
            // before putInfo stores the logger under this step.
            importLogger.setErrFile(writeErrorFile(rows, failures));
        }
        ImportLogHelper.putInfo(conf.getLogId(), step, importLogger);
        // Final snapshot, written after the log is saved, so the page sees 100 together with the
        // complete counts.
        writeProgress(lastRowIndex - 1, lastRowIndex, total, succeed, failures.size(), 100);
    }

    private void writeProgress(int rowIndex, int lastRowIndex, int total, int succeed, int failed, int progress) {
        // true makes the fastjson object keep insertion order, so the keys are serialized in the
        // order put below.
        JSONObject info = new JSONObject(true);
        info.put("progress", progress);
        info.put("rowindex", rowIndex);
        info.put("lastrowindex", lastRowIndex);
        info.put("total", total);
        info.put("succeed", succeed);
        info.put("failed", failed);
        conf.getView().getPageCache().put("Cached_Import_Logger", info.toJSONString());
    }

    /** Saves one data row; returns why it cannot be saved, or null. */
    protected String importRow(Map<String, String> values, Set<String> seen) {
        // Both values come through the template's key row. A key absent from the sheet gives null
        // and fails the row here.
        String number = values.get("empnumber");
        String name = values.get("name");
        if (number == null || name == null) {
            return ResManager.loadKDString("员工编号和姓名必须填写。", "PersonImportDataTask_1", "swc-hsas-business");
        }
        SWCDataServiceHelper persons = new SWCDataServiceHelper("hsas_person");
        // seen.add runs first, so a number repeated in the sheet is rejected without a query. The
        // number stays in seen even when the database check then rejects the row.
        if (!seen.add(number) || persons.isExists(new QFilter[] {new QFilter("empnumber", "=", number)})) {
            return String.format(ResManager.loadKDString("员工编号“%s”已存在。", "PersonImportDataTask_2", "swc-hsas-business"), number);
        }
        DynamicObject person = persons.generateEmptyDynamicObject();
        person.set("empnumber", number);
        person.set("name", name);
        person.set("credentialsnumber", values.get("credentialsnumber"));
        person.set("birthday", values.get("birthday"));
        person.set("phone", values.get("phone"));
        person.set("status", "A");
        person.set("datasource", "A");
        // The person is saved before the personal info so that getPkValue below yields its key for
        // the info record's person reference.
        persons.saveOne(person);
        SWCDataServiceHelper infos = new SWCDataServiceHelper("hsas_personalinfo");
        DynamicObject info = infos.generateEmptyDynamicObject();
        info.set("person", person.getPkValue());
        info.set("phone", values.get("phone"));
        info.set("peremail", values.get("peremail"));
        infos.saveOne(info);
        return null;
    }

    private String writeErrorFile(List<SheetHandler.ParsedRow> rows, Map<Integer, String> failures) throws IOException {
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet("errors");
            int r = 0;
            // The three header rows are copied first, from a copy of the sublist. Failed rows
            // follow, packed one after another with no gaps.
            for (SheetHandler.ParsedRow row : new ArrayList<>(rows.subList(0, FIRST_DATA_ROW))) {
                copy(sheet.createRow(r++), row, null);
            }
            // Goes over all rows in list order. Only rows whose row number is a key of failures
            // are copied, so the error sheet keeps the original order.
            for (SheetHandler.ParsedRow row : rows) {
                if (failures.containsKey(row.getRowNum())) {
                    copy(sheet.createRow(r++), row, failures.get(row.getRowNum()));
                }
            }
            wb.write(out);
            // The name is built from the entity and page id only, so another import on the same
            // page uploads under the same name.
            return FileServiceFactory.getAttachmentFileService().upload(conf.getEntityId() + "_" + conf.getView().getPageId() + "_errors.xlsx",
                out.toByteArray());
        }
    }

    /**
     * Cells keep their original column indices. The error goes one column right of the last cell
     * but never left of index 10. For example, cells in columns 0 to 5 put the error at 10, and
     * cells up to column 12 put it at 13.
     */
    private static void copy(Row target, SheetHandler.ParsedRow row, String error) {
        int last = 0;
        for (Map.Entry<Integer, String> cell : row.getData().entrySet()) {
            target.createCell(cell.getKey()).setCellValue(cell.getValue());
            last = Math.max(last, cell.getKey() + 1);
        }
        if (error != null) {
            target.createCell(Math.max(last, 10)).setCellValue(error);
        }
    }
}
