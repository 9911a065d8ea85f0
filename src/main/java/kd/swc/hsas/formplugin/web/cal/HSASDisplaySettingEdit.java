/*
 * Edits one user's display settings for one payroll task: whether to show currency, the currency
 * type and the row height. On new data it looks up the record saved for the parent's
 * "payrolltaskdataid" and the current user, and pre-fills the form from it. The apply and
 * apply-and-save toolbar items each pass two gates. The first asks the parent view whether it has
 * unsaved changes, and the second warns when currency type 1 is chosen. A gate that opens a dialog
 * returns false, and the action resumes in confirmCallBack once the user answers. apply checks the
 * row height, pushes the settings into the parent's cache and closes the form; applyandsave also
 * writes the record.
 */
package kd.swc.hsas.formplugin.web.cal;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.service.HSASCalListService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;

public class HSASDisplaySettingEdit extends AbstractBasePlugIn {
	/**
	 * Callback ids are a prefix plus the operation name, such as "cp1apply" or "cp2applyandsave";
	 * confirmCallBack tells the gates apart by prefix and strips the prefix to get the operation
	 * back.
	 */
	private static final String CONTINUE_FETCH_APPLY_SETTING = "cp1";
	private static final String CONTINUE_FETCH_APPLY_SETTING2 = "cp2";
	private static final String KEY_APPLY = "apply";
	private static final String KEY_APPLYANDSAVE = "applyandsave";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("toolbarap");
	}

	@Override
	public void afterCreateNewData(EventObject eo) {
		super.afterCreateNewData(eo);
		DynamicObject info = this.getModel().getDataEntity();
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_displaysetting");
		// The cast unboxes the parent's parameter, so the parent must pass payrolltaskdataid as a
		// non-null Long.
		long calTaskId = (long) this.getView().getParentView().getFormShowParameter()
				.getCustomParam("payrolltaskdataid");// 核算任务ID
		String userIdStr = RequestContext.get().getUserId();
		Long userId = Long.valueOf(userIdStr);

		// 查询有没对应的历史数据，有则填充为当前数据
		String field = "id,caltask,isshowcurrency,currencytype,rowheight,operateuser";
		QFilter calTaskFilter = new QFilter("caltask.id", "=", calTaskId);
		QFilter userFilter = new QFilter("operateuser.id", "=", userId);
		QFilter[] filters = new QFilter[] { calTaskFilter, userFilter };
		// The task and user filters together select the saved record. Only the three display
		// fields are copied, not its id, so the form keeps working on new data.
		DynamicObject oldInfo = helper.queryOne(field, filters);
		if (oldInfo != null) {
			info.set("caltask", calTaskId);
			info.set("isshowcurrency", oldInfo.get("isshowcurrency"));
			info.set("currencytype", oldInfo.get("currencytype"));
			info.set("rowheight", oldInfo.get("rowheight"));
		}

	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String button = evt.getItemKey();
		// A gate returns true only when it did not need a dialog, so apply runs here directly only
		// if both checks pass silently; otherwise confirmCallBack continues the same operation.
		if (KEY_APPLY.equals(button) && fetchApplySetting(KEY_APPLY)) {// 首先检查父界面，数据是否有改变
			if (fetchApplySetting2(KEY_APPLY)) {// 显示核算币别时，提示信息弹窗
				apply();
			}
		}
		if (KEY_APPLYANDSAVE.equals(button) && fetchApplySetting(KEY_APPLYANDSAVE)) {
			if (fetchApplySetting2(KEY_APPLYANDSAVE)) {
				applyandsave();
			}
		}

	}

	private boolean fetchApplySetting2(String opName) {
		// 检测是否显示核算币别
		int currencyType = Integer.parseInt(this.getModel().getValue("currencytype") + "");

		if (currencyType == 1) {// 显示核算币别时薪酬项目不能录入数据
			// This listener is bound to this plugin under the id "cp2" plus the operation, so a
			// Yes answer reaches the second branch of confirmCallBack.
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONTINUE_FETCH_APPLY_SETTING2 + opName,
					this);
			String msg = ResManager.loadKDString("\u85aa\u916c\u9879\u76ee\u53ea\u80fd\u5728\u539f\u5e01\u522b\u4e0b\u5f55\u5165\u6570\u636e\uff0c\u663e\u793a\u6838\u7b97\u5e01\u522b\u5c06\u53ea\u80fd\u663e\u793a\u800c\u4e0d\u80fd\u5f55\u5165\u6570\u636e\uff0c\u662f\u5426\u7ee7\u7eed\uff1f",
					"HSASDisplaySettingEdit_4", "swc-hsas-formplugin");
			this.getView().showConfirm(msg, MessageBoxOptions.YesNo, confirmCallBacks);// 自己弹窗
			return false;
		}
		return true;
	}

	private boolean fetchApplySetting(String opName) {
		// 检测父界面是否数据有更新
		Button getDataChanged = (Button) this.getView().getParentView().getControl("getDataChanged");
		// The click has to come before the cache reads below, which take dataChanged and
		// changeDesc from the parent view's page cache.
		getDataChanged.click();
		SWCPageCache pageCache = new SWCPageCache(this.getView().getParentView());
		boolean dataChanged = pageCache.get("dataChanged", Boolean.class);
		String changeDesc = pageCache.get("changeDesc", String.class);// 检测到改动内容
		if (dataChanged) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
					CONTINUE_FETCH_APPLY_SETTING + opName);
			// The captions are keyed by MessageBoxResult value and relabel the dialog buttons;
			// confirmCallBack continues only on a Yes result.
			Map<Integer, String> btnNameMaps = new HashMap<>();
			btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("\u8fd4\u56de\u7f16\u8f91", "HSASDisplaySettingEdit_0",
					"bos-form-core", new Object[0]));
			btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("\u7ee7\u7eed\u5e94\u7528",
					"HSASDisplaySettingEdit_1", "bos-form-core", new Object[0]));
			MessageBoxOptions options = MessageBoxOptions.OKCancel;
			String msg = ResManager.loadKDString("\u68c0\u6d4b\u5230\u60a8\u6709\u66f4\u6539\u5185\u5bb9\uff0c\u662f\u5426\u4e0d\u4fdd\u5b58\u4fee\u6539\u663e\u793a\u8bbe\u7f6e\uff1f\r\n\u82e5\u4e0d\u4fdd\u5b58\uff0c\u5c06\u4e22\u5931\u8fd9\u4e9b\u66f4\u6539\u3002",
					"HSASDisplaySettingEdit_2", "bos-form-core", new Object[0]);
			this.getView().showConfirm(msg, changeDesc, options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
			return false;
		}
		return true;
	}

	/** 弹窗回调方法 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		// A Yes on the first gate still runs the currency gate, which may open a second dialog.
		// Any non-Yes answer to either dialog reaches the else branch and closes this form without
		// applying anything.
		if (e.getCallBackId().startsWith(CONTINUE_FETCH_APPLY_SETTING) && e.getResult() == MessageBoxResult.Yes) {
			// Stripping the prefix recovers the operation, for example "cp1applyandsave" becomes
			// "applyandsave".
			String opName = e.getCallBackId().replace(CONTINUE_FETCH_APPLY_SETTING, "");
			if (fetchApplySetting2(opName)) {// 显示核算币别时，提示信息弹窗
				if (KEY_APPLY.equals(opName)) {
					apply();
				}
				if (KEY_APPLYANDSAVE.equals(opName)) {
					applyandsave();
				}
			}
		} else if (e.getCallBackId().startsWith(CONTINUE_FETCH_APPLY_SETTING2) && e.getResult() == MessageBoxResult.Yes) { // 核算币别提示确认继续
			String opName = e.getCallBackId().replace(CONTINUE_FETCH_APPLY_SETTING2, "");
			if (KEY_APPLY.equals(opName)) {
				apply();
			}
			if (KEY_APPLYANDSAVE.equals(opName)) {
				applyandsave();
			}
		} else {
			this.getView().close();
		}
	}

	/**
	 * Returns false and leaves the form open when the row height is outside 20 to 40 inclusive.
	 * For example, 45 shows the message, while 20 and 40 are accepted.
	 */
	private boolean apply() {
		IDataModel model = this.getModel();
		int rowHeight = (int) model.getValue("rowheight");
		if (rowHeight > 40 || rowHeight < 20) {
			this.getView().showMessage(
					ResManager.loadKDString("\u884c\u9ad8\u8bbe\u7f6e\u4e0d\u7b26\u5408\u8981\u6c42", "HSASDisplaySettingEdit_3", "swc-hsas-formplugin", new Object[0]));
			return false;
		}
		long calTaskId = (long) this.getView().getParentView().getFormShowParameter()
				.getCustomParam("payrolltaskdataid");// 核算任务ID
		this.getView().getParentView().getPageId();
		boolean isShowCurrency = (boolean) model.getValue("isshowcurrency");
		int currencyType = Integer.parseInt(model.getValue("currencytype") + "");

		// 调service添加缓存
		HSASCalListService calListService = new HSASCalListService();
		// Only the parent's display cache is updated here; the stored record changes only through
		// save.
		calListService.updateDisplaySettingCache(calTaskId, this.getView().getParentView(), isShowCurrency,
				currencyType, rowHeight);
		// The parent's own custom parameters are returned with isChange set to TRUE added to them.
		Map<String, Object> customParams = this.getView().getParentView().getFormShowParameter().getCustomParams();
		customParams.put("isChange", Boolean.TRUE);
		this.getView().returnDataToParent(customParams);
		// In applyandsave, save runs after this close and still reads this model and the parent's
		// show parameters.
		this.getView().close();
		return true;
	}

	private void applyandsave() {
		// save runs only when apply accepted the row height, so an out-of-range height is neither
		// applied nor stored.
		if (apply()) {
			save();
		}
	}

	private void save() {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_displaysetting");
		long calTaskId = (long) this.getView().getParentView().getFormShowParameter()
				.getCustomParam("payrolltaskdataid");// 核算任务ID
		String userIdStr = RequestContext.get().getUserId();
		Long userId = Long.valueOf(userIdStr);

		// 查询有没对应的历史数据，没有则新增
		String field = "id,caltask,isshowcurrency,currencytype,rowheight,operateuser";
		QFilter calTaskFilter = new QFilter("caltask.id", "=", calTaskId);
		QFilter userFilter = new QFilter("operateuser.id", "=", userId);
		QFilter[] filters = new QFilter[] { calTaskFilter, userFilter };
		// Reusing the found record updates the task-and-user row in place; a new empty object is
		// created only when none exists.
		DynamicObject info = helper.queryOne(field, filters);
		if (info == null) {
			info = helper.generateEmptyDynamicObject();
		}

		// 设置数据
		IDataModel model = this.getModel();
		boolean isShowCurrency = (boolean) model.getValue("isshowcurrency");
		int currencyType = Integer.parseInt(model.getValue("currencytype") + "");
		int rowHeight = (int) model.getValue("rowheight");

		// 保存数据
		info.set("caltask", calTaskId);
		info.set("isshowcurrency", isShowCurrency);
		info.set("currencytype", currencyType);
		info.set("rowheight", rowHeight);
		info.set("operateuser", userId);
		helper.saveOne(info);
	}

}
