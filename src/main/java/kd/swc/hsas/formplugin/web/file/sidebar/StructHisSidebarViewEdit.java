/*
 * Fills the panelsearch container with the hsas_salarystruhis list through FileSidebarService
 * before data binding, shown with the hsas_sidebarlist form.
 */
package kd.swc.hsas.formplugin.web.file.sidebar;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.business.file.FileSidebarService;

/**
 * @Description 侧边栏展示薪资结构历史列表
 */
public class StructHisSidebarViewEdit extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FileSidebarService.listParameterShow("panelsearch", "hsas_salarystruhis", getView(), null, "hsas_sidebarlist");
    }
}
