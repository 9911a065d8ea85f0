/*
 * Maps a tax tag to a data source code. When the tax service is off, it also hides the tax status
 * control and locks the data source of tax-sourced entry rows. All state lives on the view passed
 * in.
 */
package kd.swc.hsas.business.calitem;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;

/**
 * 个税计算服务相关：个税服务项目（有个税标签）的数据来源为个税服务，其余为手工输入
 */
public class TaxCalHSASServiceHelper {
    /** 数据来源：个税服务 */
    public static final String DATASOURCE_TAX = "3";
    /** 数据来源：手工输入 */
    public static final String DATASOURCE_INPUT = "4";

    public static String getDatasourceByTaxService(String taxTag) {
        // Blank or whitespace-only tags count as no tag: " " gives "4", while "X" gives "3".
        return taxTag != null && !taxTag.trim().isEmpty() ? DATASOURCE_TAX : DATASOURCE_INPUT;
    }

    /** 个税服务未启用：个税标记置为未启用 */
    public static void setTaxCalStatus(IFormView view) {
        // Records the off state in the page cache as the string "false", so later reads on the
        // same page can find it.
        view.getPageCache().put("taxCalEnable", "false");
        view.setVisible(Boolean.FALSE, "taxcalstatus");
    }

    /** 个税服务未启用：数据来源为个税服务的行不可改数据来源 */
    public static void setDatasourceEnableByTaxService(IFormView view, String entryKey) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entryKey);
        for (int i = 0; i < rows.size(); i++) {
            if (DATASOURCE_TAX.equals(rows.get(i).getString("datasource"))) {
                // Locks only the datasource cell of row i. Rows with other sources stay editable.
                view.setEnable(Boolean.FALSE, i, "datasource");
            }
        }
    }
}
