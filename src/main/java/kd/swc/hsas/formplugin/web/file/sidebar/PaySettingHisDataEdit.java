/*
 * Fills the display column of each salary item rule row after data binding and highlights rows
 * whose data source is not automatic. A row with no linked salary item (id 0) takes its display
 * text from its item mark through PaySalarySettingHelper. Otherwise the linked item's name is
 * used.
 */
package kd.swc.hsas.formplugin.web.file.sidebar;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;
import kd.swc.hsbp.common.util.SWCGridUtils;

/**
 * @Description 发薪设置变动履历-基础信息
 */
public class PaySettingHisDataEdit extends AbstractFormPlugin {

    private static final String AUTOMATICALLY = "1"; // 自动生成

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        IClientViewProxy clientProxy = this.getView().getService(IClientViewProxy.class);
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject rule = entryentity.get(i);
            String salaryItemMark = rule.getString("salaryitemmark");
            String salaryItemShow = rule.getLong("salaryitem.id") == 0 ? PaySalarySettingHelper.getSalaryItem(salaryItemMark) : rule.getString("salaryitem.name");
            this.getModel().setValue("salaryitemshow", salaryItemShow, i);
            // Each row whose datasource is not "1" gets its datasource cell colored #16B8B1,
            // through the client proxy fetched once before the loop.
            if (!AUTOMATICALLY.equals(rule.getString("datasource"))) {
                SWCGridUtils.setGridStyle(clientProxy, "entryentity", i, "datasource", "#16B8B1");
            }
        }
    }
}
