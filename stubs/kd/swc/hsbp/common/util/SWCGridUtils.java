// Stand-in for the shared library's SWCGridUtils.
package kd.swc.hsbp.common.util;

public class SWCGridUtils {

    /** Sets the fore colour of one grid cell on the client. */
    public static void setGridStyle(kd.bos.form.IClientViewProxy proxy, String grid, int row, String field, String foreColor) {
        proxy.setFieldProperty(grid, "style[" + row + "]." + field + ".fc", foreColor);
    }
}
