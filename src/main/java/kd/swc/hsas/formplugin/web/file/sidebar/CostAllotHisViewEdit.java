/*
 * Before binding, loads the hsas_sidebarlist list for cost-allocation history into this view's
 * panelsearch container, passing null for the extra argument.
 */
package kd.swc.hsas.formplugin.web.file.sidebar;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.business.file.FileSidebarService;

/**
 *
 * 成本分摊历史记录侧边栏查看页面
 *
 */
public class CostAllotHisViewEdit extends AbstractFormPlugin {

	@Override
	public void beforeBindData(EventObject e){
		super.beforeBindData(e);
		//加载侧边栏数据列表
		FileSidebarService.listParameterShow("panelsearch",
                "hsas_costallothis",
                this.getView(),
                null,
                "hsas_sidebarlist");
	}
}
