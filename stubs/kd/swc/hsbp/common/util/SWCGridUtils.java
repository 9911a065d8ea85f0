// Stand-in for the shared library's SWCGridUtils.
package kd.swc.hsbp.common.util;

public class SWCGridUtils {
    /** Colours one cell of an entry grid (fore colour). */
    public static void setGridStyle(kd.bos.form.IClientViewProxy proxy, String entryKey, int row, String field, String color) {
        java.util.Map<String, Object> style = new java.util.HashMap<>(4);
        style.put("r", row);
        style.put("c", field);
        style.put("s", java.util.Collections.singletonMap("fc", color));
        proxy.invokeControlMethod(entryKey, "setCellStyle", java.util.Collections.singletonList(style));
    }
}
