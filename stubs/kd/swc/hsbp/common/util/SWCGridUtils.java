// Stand-in for the shared library's grid helper: column maps of a run-time entry grid by kind, header tips, and a cell's colour.
package kd.swc.hsbp.common.util;

import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;

public class SWCGridUtils {
    /** Colours one cell of an entry grid on the client (fore colour of the field in that row). */
    public static void setGridStyle(kd.bos.form.IClientViewProxy clientService, String entryKey, int row, String fieldKey, String color) {
        java.util.Map<String, Object> style = new java.util.LinkedHashMap<>();
        style.put("row", row);
        style.put("fieldKey", fieldKey);
        style.put("fc", color);
        clientService.invokeControlMethod(entryKey, "setCellStyle", java.util.List.of(style));
    }

    private static Map<String, Object> column(String entryKey, String key, LocaleString header, String type, LocaleString width,
        boolean lock, boolean mustInput) {
        Map<String, Object> column = new HashMap<>();
        column.put("entryKey", entryKey);
        column.put("dataIndex", key);
        column.put("key", key);
        column.put("header", header);
        column.put("editor", type);
        column.put("w", width == null ? null : width.getLocaleValue());
        column.put("l", lock);
        column.put("mi", mustInput);
        column.put("vi", Boolean.TRUE);
        return column;
    }

    public static Map<String, Object> buildRkColumn(String entryKey) {
        Map<String, Object> column = column(entryKey, "rk", new LocaleString("rk"), "text", null, true, false);
        column.put("vi", Boolean.FALSE);
        return column;
    }

    public static Map<String, Object> buildSeqColumn(String entryKey) {
        return column(entryKey, "seq", new LocaleString("#"), "text", null, true, false);
    }

    public static Map<String, Object> buildTextColumn(String entryKey, String key, LocaleString header, int maxLength, LocaleString width,
        String textAlign, boolean visible, boolean lock, boolean mustInput) {
        Map<String, Object> column = column(entryKey, key, header, "text", width, lock, mustInput);
        column.put("maxLength", maxLength);
        column.put("textAlign", textAlign);
        column.put("vi", visible);
        return column;
    }

    public static Map<String, Object> buildCurrencyColumn(String entryKey, String key, LocaleString header, LocaleString width, boolean mustInput) {
        return column(entryKey, key, header, "currency", width, true, mustInput);
    }

    public static Map<String, Object> buildAmountColumn(String entryKey, String key, LocaleString header, LocaleString width, int length,
        int scale, boolean lock, String currencyField, boolean mustInput) {
        Map<String, Object> column = column(entryKey, key, header, "amount", width, lock, mustInput);
        column.put("scale", scale);
        column.put("length", length);
        column.put("currencyField", currencyField);
        return column;
    }

    public static Map<String, Object> buildNumberColumn(String entryKey, String key, LocaleString header, int length, int scale,
        LocaleString width, String textAlign, boolean visible, boolean lock, boolean mustInput) {
        Map<String, Object> column = column(entryKey, key, header, "decimal", width, lock, mustInput);
        column.put("scale", scale);
        column.put("length", length);
        column.put("vi", visible);
        return column;
    }

    public static Map<String, Object> buildIntColumn(String entryKey, String key, LocaleString header, int length, LocaleString width,
        int scale, boolean lock, boolean mustInput) {
        Map<String, Object> column = column(entryKey, key, header, "integer", width, lock, mustInput);
        column.put("length", length);
        return column;
    }

    public static Map<String, Object> buildDateColumn(String entryKey, String key, LocaleString header, LocaleString width, boolean lock,
        boolean mustInput) {
        return column(entryKey, key, header, "date", width, lock, mustInput);
    }

    public static Map<String, Object> buildBoolColumn(String entryKey, String key, LocaleString header, LocaleString width, boolean lock,
        boolean mustInput) {
        return column(entryKey, key, header, "checkbox", width, lock, mustInput);
    }

    /** Adds a header tooltip to a column. */
    public static void buildCulumnTips(Map<String, Object> column, String title, String content, String locale) {
        if (column == null) {
            return;
        }
        Map<String, Object> tips = new HashMap<>();
        tips.put("title", title);
        tips.put("content", content);
        tips.put("locale", locale);
        column.put("tips", tips);
    }
}
