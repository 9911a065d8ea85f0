/*
 * Embeds the pay setting change history list (entity hsas_paysettinghis, layout hsas_sidebarlist)
 * into the panelsearch panel before the sidebar form binds data.
 */
package kd.swc.hsas.formplugin.web.file.sidebar;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.business.file.FileSidebarService;

/**
 * @Description 发薪设置变动履历侧边栏
 */
public class PaySettingHisViewEdit extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 在搜索面板中显示发薪设置变动履历列表
        FileSidebarService.listParameterShow("panelsearch", "hsas_paysettinghis", this.getView(), null, "hsas_sidebarlist");
    }
}
