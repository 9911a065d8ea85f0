/*
 * Fills an empty tab placeholder inside a parent form. It captions the tab with a "none" or "not
 * yet" text, and when clicked it opens that tab's add form. All inputs come from the custom params
 * the parent passes in: status, pageNumber, personid, salaryfileid and targetFlex. A click first
 * runs a salary-parameter check. It then either refreshes the parent, when the stored file status
 * has moved on, or resolves targetFlex to a form number, checks add permission and shows that form
 * in or over the parent.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.business.person.PersonSalaryParamCheckHelper;
import kd.swc.hsas.common.constants.PersonConstants;
import kd.swc.hsas.common.utils.SalaryFileUtils;
import kd.swc.hsas.formplugin.web.basedata.person.PersonAddNewPlugin;
import kd.swc.hsas.formplugin.web.file.SingleAddPersonFilePlugin;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class NullPagePlugin extends AbstractFormPlugin {
	/**
	 * Click uses membership in this set to choose the whole-person check, and
	 * getPageNumberFlexName maps paysettingflex and costallotflex to these same form numbers.
	 */
	private static final Set<String> SALARY_LIST = new HashSet<String>(Arrays.asList("hsas_paysetting", "hsas_costallot"));

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only newlabel gets a click listener here, so the switch in click handles just that key.
		addClickListeners("newlabel");
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		IFormView view = this.getView();
		// Only the exact value E selects the 无 template; any other status, including null, falls
		// to the 暂无 template.
		String status = (String)view.getFormShowParameter().getCustomParam("status");

		String pre = "";
		//无
		if(SWCStringUtils.equals(status, "E")) {
			pre = ResManager.loadKDString("无%s", "NullPagePlugin_2", "swc-hsas-formplugin");
		}else {//暂无
			pre = ResManager.loadKDString("暂无%s", "NullPagePlugin_1", "swc-hsas-formplugin");
		}
		//页签名称
		Label label = this.getControl("cardname");
		String pageNumber = (String)view.getFormShowParameter().getCustomParam("pageNumber");
		String pageName =  SalaryFileUtils.getPageNameByPageNumber(pageNumber);
		label.setText(String.format(pre, pageName));

		if ("hsas_person_add".equals(view.getParentView().getEntityId())&&"B".equals(status)) {
			// B不能显示新增界面
			this.getView().setVisible(Boolean.FALSE,"newlabel", "dotlabel");
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String personId = (String) this.getView().getFormShowParameter().getCustomParam("personid");
		// The data source is resolved even on the whole-person path because the failure tip below
		// is built from it.
		String dataSource = PersonSalaryParamCheckHelper.getDataSourceByPersonId(personId);

		boolean checkResult;
		String pageNumber = (String) this.getView().getFormShowParameter().getCustomParam("pageNumber");
		// 发薪设置和成本分摊页签按人员整体校验薪资参数，其他页签按数据来源校验
		if(SALARY_LIST.contains(pageNumber)){
			checkResult = PersonSalaryParamCheckHelper.getCheckResult(personId).isPass();
		} else {
			checkResult = PersonSalaryParamCheckHelper.checkSalaryParam(dataSource, pageNumber);
		}

		String formId = this.getView().getParentView().getFormShowParameter().getFormId();
		// The tip and refresh happen only under hsas_person_add; under any other parent a failed
		// check is ignored and the click goes on.
		if (!checkResult && "hsas_person_add".equals(formId)) {
			this.getView().showTipNotification(PersonSalaryParamCheckHelper.getDataSourceConcreteDesc(dataSource));
			// 校验不通过时刷新父页面
			IFormView parentView = this.getView().getParentView();
			parentView.invokeOperation("refresh");
			// invokeOperation only queues refresh on the parent, and sendFormAction sends the
			// parent's queued actions along with this view's response.
			this.getView().sendFormAction(parentView);
			return;
		}

		Control control = (Control) evt.getSource();
		switch (control.getKey()) {
		case "newlabel":
			// A stored status that differs from the one this page was opened with means the
			// placeholder is out of date, so the parent is refreshed instead of opening an add
			// form.
			boolean isValidate = isAlreadyValidate();
			if (isValidate) {
				IFormView parentView = this.getView().getParentView();
				parentView.invokeOperation("refresh");
				this.getView().sendFormAction(parentView);
			} else {
				embedTargetFlex();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Returns true only when the salary file with id salaryfileid exists and its stored status
	 * differs from the status param; a missing record gives false.
	 */
	private boolean isAlreadyValidate() {
		boolean isValidate = false;
		String salaryFileId = (String) this.getView().getFormShowParameter().getCustomParam("salaryfileid");
		String status = (String) this.getView().getFormShowParameter().getCustomParam("status");
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
		DynamicObject salaryFileDyobj = serviceHelper.queryOne(salaryFileId);
		if (null != salaryFileDyobj) {
			if (!SWCStringUtils.equals(salaryFileDyobj.getString("status"), status)) {
				isValidate = true;
			}
		}
		return isValidate;
	}

	/**
	 * Dispatches by parent entity id, and an unknown parent does nothing; an empty form number
	 * skips both the permission check and any message.
	 */
	private void embedTargetFlex() {
		String targetFlex = (String) this.getView().getFormShowParameter().getCustomParam("targetFlex");
		IFormView parentView = this.getView().getParentView();

		String pageNumber = getPageNumberFlexName(targetFlex);
		// 校验目标页签的新增权限
		if (!SWCStringUtils.isEmpty(pageNumber)) {
			if( hasAddPermission(pageNumber)){
				switch (parentView.getEntityId()) {
				case "hsas_addpersonfile":
					embedAddSalaryFileTargetFlex(parentView, pageNumber, targetFlex);
					break;
				case "hsas_person_add":
					embedAddPersonTargetFlex(parentView, pageNumber, targetFlex);
					break;
				default:
					break;
				}
			} else {
				String pageName = SalaryFileUtils.getPageNameByPageNumber(pageNumber);
				this.getView().showErrorNotification(String.format(ResManager.loadKDString("您没有业务对象[%s]的[新增]操作的功能权限","NullPagePlugin_0", "swc-hsas-formplugin"), pageName));
			}

		}

	}
	/**
	 * Only hsas_educationexp is embedded in the flex with its page id cached; every other form
	 * opens modally with add-new bill status. For example, educationexpflex takes the first
	 * branch, while costallotflex resolves to hsas_costallot and opens modally.
	 */
	private void embedAddPersonTargetFlex(IFormView parentView, String pageNumber, String targetFlex) {
		if(SWCStringUtils.equals(pageNumber, "hsas_educationexp")) {
			BaseShowParameter showParameter = new BaseShowParameter();
			showParameter.getOpenStyle().setShowType(ShowType.InContainer);
			showParameter.getOpenStyle().setTargetKey(targetFlex);
			showParameter.setFormId(pageNumber);
			showParameter.setCloseCallBack(new CloseCallBack(PersonAddNewPlugin.class.getName(), targetFlex));
			showParameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
			showParameter.setStatus(OperationStatus.ADDNEW);
			parentView.showForm(showParameter);
			SWCPageCache pageCache = new SWCPageCache(this.getView().getParentView());
			@SuppressWarnings("unchecked")
			Map<String, String> pageIds = pageCache.get("pageids", Map.class);
			pageIds.put(pageNumber, showParameter.getPageId());
			pageCache.put("educationexpflex", pageIds.get(pageNumber));

			setParentAdvNotCollapsible(parentView, targetFlex);

			this.getView().sendFormAction(parentView);
		} else {
			// The modal branch leaves the flex empty, so it is made collapsible, using targetFlex
			// read from this view's own params.
			setParentAdvCollapsible();
			BaseShowParameter baseShowParameter = new BaseShowParameter();
			baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			baseShowParameter.setFormId(pageNumber);
			baseShowParameter.setCloseCallBack(new CloseCallBack(PersonAddNewPlugin.class.getName(), targetFlex));
			baseShowParameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
			baseShowParameter.setStatus(OperationStatus.ADDNEW);
			baseShowParameter.setBillStatus(BillOperationStatus.ADDNEW);
			parentView.showForm(baseShowParameter);
			this.getView().sendFormAction(parentView);
		}
	}

	/**
	 * Asks the permission service about the given entity using fixed app and permission item ids.
	 */
	private boolean hasAddPermission(String entityName){
		return SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X",entityName,"47156aff000000ac");
	}
	private void setParentAdvCollapsible() {


		Map<String, Object> map = new HashMap<String, Object>(1);
		map.put("collapsible", Boolean.TRUE);
		IFormView view = this.getView();
		IFormView parentView = view.getParentView();
		String targetFlex = (String) view.getFormShowParameter().getCustomParam("targetFlex");
		parentView.updateControlMetadata(targetFlex, map);
		view.sendFormAction(this.getView().getParentView());
	}

	/**
	 * Used under hsas_addpersonfile to embed any resolved form without an explicit status. The
	 * close callback goes to SingleAddPersonFilePlugin with targetFlex as its action id.
	 */
	private void embedAddSalaryFileTargetFlex(IFormView parentView, String pageNumber, String targetFlex) {
		BaseShowParameter showParameter = new BaseShowParameter();
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey(targetFlex);
		showParameter.setCloseCallBack(new CloseCallBack(SingleAddPersonFilePlugin.class.getName(), targetFlex));
		showParameter.setFormId(pageNumber);
		showParameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
		parentView.showForm(showParameter);

		pageViewReg(showParameter, pageNumber);

		setParentAdvNotCollapsible(parentView, targetFlex);

		this.getView().sendFormAction(parentView);
	}

	/**
	 * Three flex keys map to fixed form numbers, and any other key is looked up in
	 * PERSON_RELATED_LIST_PAGES.
	 */
	private String getPageNumberFlexName(String targetFlex) {
		String baseFormNumber = "";
		switch (targetFlex) {
		case "costallotflex":
			baseFormNumber = "hsas_costallot";
			break;
		case "paysettingflex":
			baseFormNumber = "hsas_paysetting";
			break;
		case "educationexpflex":
			baseFormNumber = "hsas_educationexp";
			break;
		default:
			baseFormNumber = (String) PersonConstants.PERSON_RELATED_LIST_PAGES.get(targetFlex);
			break;
		}
		return baseFormNumber;
	}

	/**
	 * Records this form's page id under its form number in the parent's pageids map and writes the
	 * map back.
	 */
	private void pageViewReg(BaseShowParameter showParameter, String pageNumber) {
		SWCPageCache pageCache = new SWCPageCache(this.getView().getParentView());
		@SuppressWarnings("unchecked")
		Map<String, String> pageIds = pageCache.get("pageids", Map.class);
		pageIds.put(pageNumber, showParameter.getPageId());
		pageCache.put("pageids", pageIds);
	}

	/**
	 * Unlike setParentAdvCollapsible, it takes the view and flex key as arguments and sends no
	 * form action, so callers send it afterwards.
	 */
	private static void setParentAdvNotCollapsible(IFormView formView, String flexKey) {
		Map<String, Object> map = new HashMap<String, Object>(1);
		map.put("collapsible", Boolean.FALSE);
		formView.updateControlMetadata(flexKey, map);
	}
}
