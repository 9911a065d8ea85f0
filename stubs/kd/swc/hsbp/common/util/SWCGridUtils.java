// Stand-in for the shared library's SWCGridUtils.
package kd.swc.hsbp.common.util;

public class SWCGridUtils {
    /** Colours one cell of an entry grid on the client (fore colour of the field in that row). */
    public static void setGridStyle(kd.bos.form.IClientViewProxy clientService, String entryKey, int row, String fieldKey, String color) {
        java.util.Map<String, Object> style = new java.util.LinkedHashMap<>();
        style.put("row", row);
        style.put("fieldKey", fieldKey);
        style.put("fc", color);
        clientService.invokeControlMethod(entryKey, "setCellStyle", java.util.List.of(style));
    }
}
