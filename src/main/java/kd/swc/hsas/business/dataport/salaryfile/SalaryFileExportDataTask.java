/*
 * Runs on a worker thread. It collects salary file ids either from the list view or from the id
 * list cached by the list page, then queries those files ordered by number. The files are written
 * into a temporary .xlsx file, and progress is reported through the progress page's cache. data is
 * put before and after writing, then the file path as url, and progress 100 last. progress 100 is
 * put even when writing failed, in which case no url is set.
 */
package kd.swc.hsas.business.dataport.salaryfile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 * Exports salary files to an .xlsx file. The rows are the ids the list page left in its cache
 * ("selectIds"), or the rows the list holds when exporting all. The progress page is told through its page
 * cache: "data" (total, complete), "url" of the file and "progress" (100 when done).
 */
public class SalaryFileExportDataTask implements Runnable {
    private static final Log LOGGER = LogFactory.getLog(SalaryFileExportDataTask.class);
    /**
     * Column order of the sheet. Each entry is both the header text and the property path read
     * from each file, so a dotted path reads a field of a referenced object.
     */
    private static final String[] FIELDS = {"number", "person.number", "person.name", "org.name", "payrollgroup.name", "status", "bsed", "bsled"};

    private final RequestContext requestContext;
    private final SalaryFileExportConfig config;
    private final String pageId;

    public SalaryFileExportDataTask(RequestContext requestContext, SalaryFileExportConfig config, String pageId) {
        this.requestContext = requestContext;
        this.config = config;
        this.pageId = pageId;
    }

    @Override
    public void run() {
        RequestContext.set(requestContext);
        SWCPageCache progressCache = new SWCPageCache(pageId);
        // Which id source is used depends only on the isexportall parameter.
        List<Object> ids = config.isExportAll() ? listedIds() : selectedIds();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        // The query sorts by number, so sheet rows follow file numbers rather than selection
        // order.
        DynamicObject[] files = helper.query(null, new QFilter[] {new QFilter("id", "in", ids)}, "number");
        Map<String, Object> data = new HashMap<>(4);
        data.put("total", files.length);
        data.put("complete", 0);
        progressCache.put("data", data);
        try {
            // The workbook goes to a new file in the default temp directory. Its absolute path is
            // what the progress page receives as url.
            File file = File.createTempFile("salaryfile-export-", ".xlsx");
            write(files, file);
            data.put("complete", files.length);
            progressCache.put("data", data);
            progressCache.put("url", file.getAbsolutePath());
        } catch (IOException e) {
            LOGGER.error(e);
        }
        progressCache.put("progress", 100);
    }

    private List<Object> selectedIds() {
        // Without a target page or a cached selectIds entry the list is empty. The cached value is
        // parsed as a JSON array of long ids.
        String json = config.getTargetPageId() == null ? null : new PageCache(config.getTargetPageId()).get("selectIds");
        return json == null ? new ArrayList<>() : new ArrayList<>(JSON.parseArray(json, Long.class));
    }

    private List<Object> listedIds() {
        // Takes the primary keys of every row the list view currently holds, with the view fetched
        // without its plugins.
        IListView list = (IListView) SessionManager.getCurrent().getViewNoPlugin(config.getTargetPageId());
        return Arrays.asList(list.getCurrentListAllRowCollection().getPrimaryKeyValues());
    }

    private void write(DynamicObject[] files, File target) throws IOException {
        // Dates are written as yyyy-MM-dd text, other values as their String.valueOf text and null
        // as an empty cell, so every cell holds text.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(target)) {
            Sheet sheet = workbook.createSheet(ResManager.loadKDString("发薪档案", "SalaryFileExportDataTask_0", "swc-hsas-business"));
            Row header = sheet.createRow(0);
            for (int i = 0; i < FIELDS.length; i++) {
                header.createCell(i).setCellValue(FIELDS[i]);
            }
            // Data rows start at sheet row 1 below the header, one per file in query order.
            for (int r = 0; r < files.length; r++) {
                Row row = sheet.createRow(r + 1);
                for (int i = 0; i < FIELDS.length; i++) {
                    Object value = files[r].get(FIELDS[i]);
                    row.createCell(i).setCellValue(value == null ? "" : value instanceof Date ? dateFormat.format((Date) value) : String.valueOf(value));
                }
            }
            workbook.write(out);
        }
    }
}
