/*
 * Handles saving and cancelling on an education-experience edit form shown inside a parent page.
 * After a successful save, the form goes back to view status and refreshes. Before an edit of a
 * record opened with custom status "A", it re-reads the stored row; if the row is gone or its
 * status has changed, the edit is cancelled and the parent is refreshed instead. The "cancel"
 * toolbar item either refreshes a saved record in view status, or has the parent show an empty
 * placeholder form and drops this page from the parent's cached page ids.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.common.utils.SalaryFileUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Desc 教育经历取消编辑插件
 */
public class EducationExpCancelEdit extends AbstractFormPlugin {
	/**
	 * Item key of the advanced-toolbar button that itemClick handles.
	 */
	private static final String ADVBAR_CANCEL = "cancel";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this registration itemClick is never raised for the "advtoolbar" items, so the
		// cancel button would do nothing.
		this.addItemClickListeners("advtoolbar");
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate oprete = (FormOperate) args.getSource();
		switch (oprete.getOperateKey()) {
		// 保存
		case "save":
			if (args.getOperationResult().isSuccess()) {
				// 保存成功后手动退回查看态
				this.getView().setStatus(OperationStatus.VIEW);
				this.getView().invokeOperation("refresh");
				// 更新页面
		        this.getView().sendFormAction(this.getView());
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// The status custom param is set when the form is opened; only the value "A" triggers the
		// freshness check below.
		String status = (String) this.getView().getFormShowParameter().getCustomParam("status");
		FormOperate oprete = (FormOperate) args.getSource();
		switch (oprete.getOperateKey()) {
		// 编辑
		case "edit":
			// 如果数据状态为A，编辑前需检查库中的数据状态是否已发生变化，已变化则取消编辑并刷新
			if (SWCStringUtils.equals(status, "A")) {
				SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(this.getView().getEntityId());
				DynamicObject dyobj = serviceHelper.queryOne(this.getModel().getValue("id"));
				// A null result means the row was deleted, and a different status means it changed
				// since the form was opened; either way editing is refused.
				if (dyobj == null || !SWCStringUtils.equals(dyobj.getString("status"), status)) {
					args.setCancel(true);
					// 更新父页面
					IFormView parentView = this.getView().getParentView();
					parentView.invokeOperation("refresh");
			        // The refresh is raised on the parent view from this child form, so the action
			        // is pushed to the client explicitly.
			        this.getView().sendFormAction(parentView);
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		switch (key) {
		// 返回
		case ADVBAR_CANCEL:
			// 如果返回的是已存在的记录，直接刷新即可
			String pkId = this.getModel().getDataEntity().getString("id");
			// A record that was never saved has id null or "0", so there is nothing to reload and
			// the placeholder is shown instead.
			if (pkId != null && !"0".equals(pkId)) {
				// 返回的是已保存的数据，刷新
				this.getView().setStatus(OperationStatus.VIEW);
				this.getView().invokeOperation("refresh");
			}// 如果返回的是未保存过的数据，需要让父页面插入空页面
			else {
				this.insertNullPage();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 让父页面插入空页面
	 */
	private void insertNullPage() {
		// The entity id serves as the page number, which keys both the target container and the
		// parent's page-id cache.
		String pageNumber = this.getView().getEntityId();
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey(SalaryFileUtils.getFlexByPageNumber(pageNumber));
		showParameter.setFormId("hsas_nullpage");

		// 自定义参数
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		customParams.put("pageNumber", pageNumber);
		customParams.put("targetFlex", SalaryFileUtils.getFlexByPageNumber(pageNumber));
		showParameter.setCustomParams(customParams);

		// 获取父页面
		IFormView parentView = this.getView().getParentView();
		parentView.showForm(showParameter);

		// 清除编辑页面记录的缓存
		SWCPageCache pageCache = new SWCPageCache(parentView);
		// Requires a "pageids" map in the parent's page cache; the entry for this page number is
		// removed and the map is written back.
		Map<String, String> pageIds = pageCache.get("pageids", Map.class);
		pageIds.remove(pageNumber);
		pageCache.put("pageids", pageIds);
		
		// 更新父页面
        this.getView().sendFormAction(parentView);
	}
}
