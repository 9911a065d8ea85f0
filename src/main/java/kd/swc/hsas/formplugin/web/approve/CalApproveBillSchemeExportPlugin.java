/*
 * Lets the user pick export schemes for an approval bill. Before binding, it fills an entry grid
 * with scheme names from the parent view's page cache, in their stored display order. On OK it
 * returns the names of the selected rows to the parent under exportSchemes and closes.
 */
package kd.swc.hsas.formplugin.web.approve;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 * 审批单导出方案选择页
 *
 */
public class CalApproveBillSchemeExportPlugin extends AbstractFormPlugin {

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		this.init();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "btnok" });
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control)evt.getSource()).getKey();
		switch(key) {
			case "btnok":
				this.confirmExport();
				break;
			default: break;
		}
	}
	
	private void confirmExport() {
		EntryGrid schemeEntryGrid = (EntryGrid) this.getView().getControl("schemeentryentity");
		int[] schemeSelectRows = schemeEntryGrid.getSelectRows();
		// A null or empty selection shows the tip.
		if (null == schemeSelectRows || schemeSelectRows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选中一条记录", "CalManageViewListPlugin_1", "swc-hsas-formplugin", new Object[0]));
			return;
		}
		List<String> seqList = new ArrayList<>(10);
		DynamicObjectCollection schemeEntryEntity = this.getView().getModel().getEntryEntity("schemeentryentity");
		if (CollectionUtils.isEmpty(schemeEntryEntity)) {
			return;
		}
		// Grid selection indexes are row indexes of the same entry, so each maps straight to its
		// scheme name, in the order of the selection array.
		for(int row : schemeSelectRows) {
			String schemeId = ((DynamicObject)schemeEntryEntity.get(row)).getString("schemename");
			seqList.add(schemeId);
		}

		Map<String, Object> returnData = new HashMap<>();
		returnData.put("exportSchemes", seqList);
		// The parent receives scheme names, not ids, under the key exportSchemes.
		this.getView().returnDataToParent(returnData);
		this.getView().close();
	}

	private void init() {
		AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
		TableValueSetter schemeSetter = new TableValueSetter(new String[0]);
		schemeSetter.addField("schemename", new Object[0]);
		SWCPageCache pageCache = new SWCPageCache(this.getView().getParentView());
		// Maps each scheme name to its zero-based display position, as stored by the parent view.
		Map<String, Integer> schemeViewMap = pageCache.get("schemeView", Map.class);
		if(null != schemeViewMap && !schemeViewMap.isEmpty()) {
			// Positions must be distinct and lie in 0 to size-1: a larger one throws, and a
			// repeated one leaves a null slot that still becomes a row.
			String[] schemeNameList = new String[schemeViewMap.size()];
			// 按方案的展示顺序放入列表
			for(Map.Entry<String, Integer> entry : schemeViewMap.entrySet()) {
				// Each name goes to its stored display position, whatever the map's order.
				schemeNameList[entry.getValue()] = entry.getKey();
			}

			for(String schemeName : schemeNameList) {
				schemeSetter.addRow(new Object[]{schemeName});
			}
			// The rows are created in one batch inside the model's init mode.
			model.beginInit();
			model.batchCreateNewEntryRow("schemeentryentity", schemeSetter);
			model.endInit();
		}
	}
}
