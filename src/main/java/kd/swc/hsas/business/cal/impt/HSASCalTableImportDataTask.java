/*
 * Runs on a worker thread. Type "resolveExcel" reads the uploaded spreadsheet into the shared
 * config, and any other type writes the parsed rows into the task's calculation records. After
 * each step the ImportLogger is serialized into the page cache so the import page can poll
 * progress, and the final logger is stored under the log id and type. For each row, the import
 * finds the summary record (calmainid 0) by file number, sets item values, resets calstate to
 * UNCAL and saves. Failed rows go into an error workbook uploaded to the file service.
 */
package kd.swc.hsas.business.cal.impt;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.data.ImportLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsas.business.cal.helper.HSASCalListHelper;
import kd.swc.hsas.common.enums.CalStateEnum;

/**
 * 核算列表引入任务："resolveExcel" 解析文件（第3行列标识，第4行起数据），"importData" 按档案编号写入计算记录的项目值。
 * 进度以 ImportLogger 的 JSON 写入引入页面缓存 Cached_Import_Logger。
 */
public class HSASCalTableImportDataTask implements Runnable {
    private static final Log LOGGER = LogFactory.getLog(HSASCalTableImportDataTask.class);
    private static final String CACHE_KEY = "Cached_Import_Logger";
    /**
     * Header keys sit in zero-based row 2 (the third sheet row), and data starts at zero-based row
     * 3.
     */
    private static final int TITLE_ROW_INDEX = 3;
    /**
     * Column key whose cell locates the record; it has no item info, so importRow never writes it
     * as an item.
     */
    private static final String KEY_FILE_NUMBER = "salaryfileNum";

    /**
     * Captured on the submitting thread and set first in run, so that platform calls on the worker
     * thread run under the same user context.
     */
    private final RequestContext ctx;
    private final HSASCalTableImportConfig conf;
    private final String type;

    public HSASCalTableImportDataTask(RequestContext ctx, HSASCalTableImportConfig conf, String type) {
        this.ctx = ctx;
        this.conf = conf;
        this.type = type;
    }

    /** 引入日志的单据号：单据标识_页面id */
    public static String getCacheKey(String billFormId, String pageId) {
        // Also used as the name prefix of the uploaded error file.
        return billFormId + "_" + pageId;
    }

    @Override
    public void run() {
        RequestContext.set(ctx);
        ImportLogger logger = new ImportLogger();
        try {
            if ("resolveExcel".equals(type)) {
                resolveExcel(logger);
            } else {
                importData(logger);
            }
        } catch (Exception e) {
            LOGGER.error(e);
            logger.setProgress(-1);
            logger.setErr(e.getMessage() == null ? e.toString() : e.getMessage());
            logger.log(ImportLogger.formatException(e));
            publish(logger);
        }
        // Runs after both the normal and the failed path, storing the final logger state.
        ImportLogHelper.putInfo(conf.getLogId(), type, logger);
    }

    private void resolveExcel(ImportLogger logger) throws Exception {
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(conf.getUrl())) {
            new ExcelReader().read(in, new SheetHandler() {
                @Override
                public void handleRow(ParsedRow row) {
                    if (row.getRowNum() == TITLE_ROW_INDEX - 1) {
                        row.getData().forEach((col, text) -> {
                            // Pads with nulls so that set(col) works for a sparse index. For
                            // example, with an empty list and a key in column 4, five nulls are
                            // added and index 4 is then set.
                            while (conf.getColumnKeys().size() <= col) {
                                conf.getColumnKeys().add(null);
                            }
                            // Keeps the trimmed text after the last '#', so "abc#X1 " becomes
                            // "X1". Text with no '#' is kept whole, because lastIndexOf returns -1
                            // and substring(0) is used.
                            conf.getColumnKeys().set(col, text.substring(text.lastIndexOf('#') + 1).trim());
                        });
                    } else if (row.getRowNum() >= TITLE_ROW_INDEX && !row.isEmpty()) {
                        Map<String, String> values = new LinkedHashMap<>(16);
                        row.getData().forEach((col, text) -> {
                            if (col < conf.getColumnKeys().size() && conf.getColumnKeys().get(col) != null) {
                                values.put(conf.getColumnKeys().get(col), text);
                            }
                        });
                        conf.getRows().put(row.getRowNum(), values);
                    }
                }
            });
        }
        // Reached only when the whole file was read without an exception, so a failed read leaves
        // the import run blocked.
        conf.setResolved(true);
        logger.setTotal(conf.getRows().size());
        // This is the data row count plus 3, for example 10 rows gives 13.
        logger.setLastrowindex(conf.getRows().size() + TITLE_ROW_INDEX);
        logger.log("resolved " + conf.getRows().size() + " rows");
        publish(logger);
    }

    private void importData(ImportLogger logger) throws Exception {
        if (!conf.isResolved()) {
            throw new IllegalStateException(ResManager.loadKDString("引入文件尚未解析", "HSASCalTableImportDataTask_0", "swc-hsas-business"));
        }
        // The result maps a column key to the item's id, dataType, scale and name as read below.
        // Columns missing from it, such as the file number and actiontype, are skipped per cell.
        Map<String, Map<String, Object>> itemInfo = new HSASCalListHelper().getGridItemInfo(conf.getTaskId(), conf.getPageId());
        Map<Integer, String> errors = new LinkedHashMap<>(16);
        int done = 0;
        int total = conf.getRows().size();
        for (Map.Entry<Integer, Map<String, String>> entry : conf.getRows().entrySet()) {
            String error;
            try {
                error = importRow(entry.getValue(), itemInfo);
            } catch (RuntimeException e) {
                LOGGER.error("import row " + (entry.getKey() + 1) + " failed: " + e.getMessage());
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            if (error != null) {
                errors.put(entry.getKey(), error);
            }
            done++;
            // After the first row this is 3, and it grows by one per processed row.
            logger.setRowindex(done + 2);
            logger.setLastrowindex(total + TITLE_ROW_INDEX);
            logger.setTotal(total);
            logger.setFailed(errors.size());
            // Integer division: 2 of 3 done gives 66. Only the final publish reports 100.
            logger.setProgress(total == 0 ? 100 : done * 100 / total);
            publish(logger);
        }
        if (!errors.isEmpty()) {
            // The error file and the per-row log lines are produced only when a row failed. Rows
            // are reported one-based, so key 3 is logged as row 4.
            logger.setErrFile(writeErrorFile(errors));
            errors.forEach((row, error) -> logger.log(String.format(
                ResManager.loadKDString("第%d行：%s", "HSASCalTableImportDataTask_1", "swc-hsas-business"), row + 1, error)));
        }
        logger.setTotal(total);
        logger.setProgress(100);
        publish(logger);
    }

    /** 写入一行；返回错误说明，成功时为 null */
    private String importRow(Map<String, String> values, Map<String, Map<String, Object>> itemInfo) {
        // Null when the file has no file-number column or the cell was not read into the row's
        // map.
        String fileNumber = values.get(KEY_FILE_NUMBER);
        if (fileNumber == null) {
            return ResManager.loadKDString("档案编号为空", "HSASCalTableImportDataTask_2", "swc-hsas-business");
        }
        QFilter filter = new QFilter("caltask.id", "=", conf.getTaskId());
        filter.and(HSASCalListHelper.getFixField(KEY_FILE_NUMBER), "=", fileNumber);
        // Matches on the task and the file number field named by getFixField, then keeps only
        // summary records. If several match, the first one is used.
        DynamicObject[] tables = java.util.Arrays.stream(BusinessDataServiceHelper.load("hsas_caltable", "*", new QFilter[] {filter}))
            .filter(t -> t.getLong("calmainid") == 0L).toArray(DynamicObject[]::new);
        if (tables.length == 0) {
            return String.format(ResManager.loadKDString("档案编号%s在本次核算任务中不存在", "HSASCalTableImportDataTask_3", "swc-hsas-business"), fileNumber);
        }
        DynamicObject table = tables[0];
        // With "clear" in any letter case, every mapped item of the row is set empty and its cell
        // text is ignored.
        boolean clear = "clear".equalsIgnoreCase(values.get("actiontype"));
        for (Map.Entry<String, String> cell : values.entrySet()) {
            Map<String, Object> info = itemInfo.get(cell.getKey());
            if (info == null) {
                continue;
            }
            DynamicObject itemRow = null;
            // There is no break, so when several entries match, the last one is used.
            for (DynamicObject row : table.getDynamicObjectCollection("hsas_caltableentry")) {
                if (cell.getKey().equals(row.getString("salaryitem.number"))) {
                    itemRow = row;
                }
            }
            if (itemRow == null) {
                itemRow = table.getDynamicObjectCollection("hsas_caltableentry").addNew();
                itemRow.set("salaryitem", BusinessDataServiceHelper.loadSingle(info.get("id"), "hsbs_salaryitem"));
            }
            // The first invalid cell returns before the save, so no change from that row is
            // stored.
            String error = setItemValue(table, itemRow, String.valueOf(info.get("dataType")), info, clear ? null : cell.getValue());
            if (error != null) {
                return error;
            }
        }
        // Any successful write marks the record as not calculated, so it must be recalculated.
        table.set("calstate", CalStateEnum.UNCAL.getCode());
        SaveServiceHelper.save(new DynamicObject[] {table});
        return null;
    }

    private String setItemValue(DynamicObject table, DynamicObject itemRow, String dataType, Map<String, Object> info, String text) {
        // An empty item only sets isnull, and the older value fields stay as they were.
        itemRow.set("isnull", text == null);
        if (text == null) {
            return null;
        }
        try {
            int scale = info.get("scale") == null ? 2 : Integer.parseInt(info.get("scale").toString());
            switch (dataType) {
                case "amount":
                    // Example: "10.005" with scale 2 gives 10.01. With exratevalue 6.5 the
                    // calculated amount is 65.065, which becomes 65.07. A missing rate counts as
                    // 1.
                    BigDecimal ori = new BigDecimal(text.trim()).setScale(scale, RoundingMode.HALF_UP);
                    BigDecimal rate = table.get("exratevalue") == null ? BigDecimal.ONE : new BigDecimal(table.get("exratevalue").toString());
                    itemRow.set("oriamountvalue", ori);
                    itemRow.set("calamountvalue", ori.multiply(rate).setScale(scale, RoundingMode.HALF_UP));
                    break;
                case "text":
                    itemRow.set("textvalue", text);
                    break;
                case "date":
                    // SimpleDateFormat is lenient by default, so out-of-range fields roll over
                    // instead of failing, and trailing text after the date is ignored.
                    itemRow.set("datevalue", new SimpleDateFormat("yyyy-MM-dd").parse(text.trim()));
                    break;
                // Any other dataType, including null turned into "null" by valueOf, is stored as a
                // number.
                default:
                    itemRow.set("numvalue", new BigDecimal(text.trim()).setScale(scale, RoundingMode.HALF_UP));
                    break;
            }
            return null;
        } catch (NumberFormatException | java.text.ParseException e) {
            return String.format(ResManager.loadKDString("“%s”的值%s不合法", "HSASCalTableImportDataTask_4", "swc-hsas-business"),
                info.get("name"), text);
        }
    }

    /** 失败行与原因写成 Excel，返回其地址 */
    private String writeErrorFile(Map<Integer, String> errors) throws Exception {
        // The first row holds the column keys plus an error-message column. Each failed row
        // follows in row order, with its cells rewritten by key and its error appended.
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet();
            Row head = sheet.createRow(0);
            List<String> keys = new ArrayList<>(conf.getColumnKeys());
            for (int i = 0; i < keys.size(); i++) {
                head.createCell(i).setCellValue(keys.get(i) == null ? "" : keys.get(i));
            }
            head.createCell(keys.size()).setCellValue(ResManager.loadKDString("错误信息", "HSASCalTableImportDataTask_5", "swc-hsas-business"));
            int r = 1;
            for (Map.Entry<Integer, String> error : errors.entrySet()) {
                Row row = sheet.createRow(r++);
                Map<String, String> values = conf.getRows().get(error.getKey());
                for (int i = 0; i < keys.size(); i++) {
                    String v = keys.get(i) == null ? null : values.get(keys.get(i));
                    row.createCell(i).setCellValue(v == null ? "" : v);
                }
                row.createCell(keys.size()).setCellValue(error.getValue());
            }
            wb.write(out);
            // Named billFormId_pageId_err.xlsx; whatever upload returns is stored as the logger's
            // error file.
            return FileServiceFactory.getAttachmentFileService().upload(getCacheKey(conf.getBillFormId(), conf.getPageId()) + "_err.xlsx",
                out.toByteArray());
        }
    }

    private void publish(ImportLogger logger) {
        // Each publish overwrites one entry, so a reader sees only the latest state.
        conf.getPageCache().put(CACHE_KEY, JSON.toJSONString(logger));
    }
}
