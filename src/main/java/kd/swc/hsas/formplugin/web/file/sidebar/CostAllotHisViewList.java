/*
 * Filters the cost-allocation history sidebar list to one person, then rebuilds the parent view's
 * panelconstant panel from the same filters and shows the entry history page in it.
 */
package kd.swc.hsas.formplugin.web.file.sidebar;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.file.FileSidebarService;

/**
 * 成本分摊历史记录侧边栏查看列表插件
 */
public class CostAllotHisViewList extends AbstractListPlugin{
	/**
	 * 成本分摊列表侧边栏关联数据查询
	 *
	 * @param e 设置过滤条件事件参数
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		List<QFilter> qFilterList = e.getQFilters();
		// The person is read from the grandparent form's model, which must hold a person value.
		DynamicObject personObj = (DynamicObject) this.getView().getParentView().getParentView().getModel().getValue("person");
		qFilterList.add(new QFilter("salaryfile.person", "=", personObj.getPkValue()));

		// The panel is built from the full filter list, including filters added by super and the
		// person filter.
		FlexPanelAp flexPanelAp = FileSidebarService.createFlexpanelAp(qFilterList.stream().toArray(QFilter[]::new), "hsas_costallothis", "hsas_costallothis", "panelconstant");
		IFormView parentView = this.getView().getParentView();
		parentView.updateControlMetadata("panelconstant", flexPanelAp.createControl());
		FileSidebarService.showEntryHisPage(this.getView().getParentView(),"hsas_costallothis","panelconstant");
		// Sends the parent's metadata update and page display to the client.
		this.getView().sendFormAction(parentView);
	}
}
