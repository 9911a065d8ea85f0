// Stand-in for the host platform's GridConfigRenderUtils: the user's saved grid layout; none is kept here.
package kd.bos.form.gridconfig;

import kd.bos.form.IFormView;

public class GridConfigRenderUtils {
    public static void renderGridConfig(IFormView view, String entryKey) {
    }
}
