/*
 * Writes tabular data into a streaming Excel sheet and uploads the finished workbook as an
 * attachment. write2ExportHead lays down the header rows and write2ExportContent fills data rows
 * in the iteration order of the same headers map, so both calls must get that map for columns to
 * line up. The header takes one row for a plain export and three for an import template, so
 * content should start at row 1 or row 3 respectively. writeFile is called last, once the sheet is
 * complete.
 */
package kd.swc.hsas.business.cal.export;

import kd.swc.hsbp.common.enums.SWCCurrencyType;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.dataentity.resource.ResManager;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.Row;
import java.util.Map;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.ArrayList;
import java.io.IOException;
import java.io.ByteArrayOutputStream;

/**
 * SWCExportDataHelper
 */
public class SWCExportDataHelper {
    /**
     * 表头三行：第1行 "页面名称#页面标识" 与 "币别#币别字段"，第2行列名，第3行 "列名#列标识"。
     */
    public static void write2ExportHead(SXSSFSheet sheet, String pageKey, String pageName, Map<String, String> headers,
        Map<String, Map<String, Object>> gridItemInfo, int currencyType, boolean isImport) {
        if (!isImport) {
            // A plain export (not an import template) has one header row: the column names.
            Row names = sheet.createRow(0);
            int col = 0;
            for (String name : headers.values()) {
                names.createCell(col++).setCellValue(name);
            }
            return;
        }
        Row marker = sheet.createRow(0);
        marker.createCell(0).setCellValue(pageName + "#" + pageKey);
        // Only an exact match with the original-currency code selects it; any other currencyType
        // value is labelled as calculation currency.
        boolean ori = currencyType == SWCCurrencyType.ORICURRENCY.getCode();
        String currencyName = ori ? ResManager.loadKDString("原币别", "SWCExportDataHelper_0", "swc-hsas-business")
            : ResManager.loadKDString("计算币别", "SWCExportDataHelper_1", "swc-hsas-business");
        marker.createCell(1).setCellValue(currencyName + "#" + (ori ? SWCCurrencyType.ORICURRENCY : SWCCurrencyType.CALCURRENCY).getField());
        Row names = sheet.createRow(1);
        Row keys = sheet.createRow(2);
        int col = 0;
        for (Map.Entry<String, String> header : headers.entrySet()) {
            names.createCell(col).setCellValue(header.getValue());
            // For a header entry key "base" with name "Base Pay", row 1 gets "Base Pay" and row 2
            // gets "Base Pay#base".
            keys.createCell(col).setCellValue(header.getValue() + "#" + header.getKey());
            col++;
        }
    }

    /** 数据行，自 startRow 起，每条记录一行，按表头顺序 */
    public static void write2ExportContent(SXSSFSheet sheet, int startRow, String pageKey, String pageName, List<Map<String, Object>> data,
        Map<String, String> headers, Map<String, Map<String, Object>> gridItemInfo, Boolean isShowCurrency, int currencyType, boolean isImport) {
        int rowIndex = startRow;
        for (Map<String, Object> line : data) {
            Row row = sheet.createRow(rowIndex++);
            int col = 0;
            // A missing or null value leaves the cell uncreated, but col still advances so later
            // values stay under their headers.
            for (String key : headers.keySet()) {
                Object value = line.get(key);
                if (value != null) {
                    // Dates lose their time part (yyyy-MM-dd); every other type is written as its
                    // toString text.
                    row.createCell(col).setCellValue(value instanceof java.util.Date
                        ? new java.text.SimpleDateFormat("yyyy-MM-dd").format((java.util.Date) value) : value.toString());
                }
                col++;
            }
        }
    }

    /** 表头（标识 → 名称）转为 [{key, name}] */
    public static List<Map<String, String>> HeadMapToListMap(Map<String, String> headers) {
        List<Map<String, String>> list = new ArrayList<>(headers.size());
        // The list follows the headers map's iteration order, so a LinkedHashMap keeps the column
        // order.
        headers.forEach((key, name) -> {
            Map<String, String> head = new LinkedHashMap<>(2);
            head.put("key", key);
            head.put("name", name);
            list.add(head);
        });
        return list;
    }

    /** 保存工作簿为文件（附件服务），返回其地址 */
    public static String writeFile(Workbook workbook, String fileName) throws IOException {
        // The whole workbook is buffered in memory before upload, and ".xlsx" is appended to the
        // given name.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        return FileServiceFactory.getAttachmentFileService().upload(fileName + ".xlsx", out.toByteArray());
    }
}
