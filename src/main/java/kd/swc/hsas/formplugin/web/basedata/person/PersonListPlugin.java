/*
 * Backs the payroll person list. Before batch operations it sets a batch size per operation and
 * refuses to create a file from more than one selected row; after operations it opens follow-up
 * forms: the add-salary-file form for the persons just processed, the import start form, or the
 * add-person form, the last two only if a salary parameter allows them. Hyperlink clicks open the
 * person read-only in a new tab, and double clicks are cancelled. Close callbacks from the add
 * forms open the resulting salary file or person.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.swc.hsas.business.person.PersonHelper;
import kd.swc.hsas.business.person.PersonSalaryParamCheckHelper;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsas.business.salaryfile.SalaryTaxFileRelHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class PersonListPlugin extends AbstractListPlugin{
	/**
	 * Operation keys handled in the before and after hooks.
	 */
	private static final String NEW_MAIN_FILE = "donothing_newmainfile";
	private static final String NEW_PART_TIME_FILE = "donothing_newparttimefile";
	private static final String DELETE = "delete";
	private static final String OP_IMPORT_DATA ="donothing_import";
	private static final String OP_NEW = "donothing_new";
	/**
	 * Action id that links the add-person form's close back to closedCallBack.
	 */
	private static final String PART_ADD_NEW_CALLBACK = "partaddnewcallback";

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args){
		super.beforeDoOperation(args);

		FormOperate formOperate = (FormOperate)args.getSource();
		String operateKey = formOperate.getOperateKey();

		switch (operateKey){
			case NEW_MAIN_FILE:
			case NEW_PART_TIME_FILE:
				// Cancelling the event stops the new-file operation entirely.
				if(!validateBeforeNewFile(formOperate)){
					args.setCancel(true);
					return;
				}
				break;
			case DELETE:
				// Delete runs in batches of 500 rows.
				formOperate.getOption().setVariableValue("batchop_batchsize", String.valueOf(500));
				break;
			case "audit":
				// Audit is given a batch size of 0, unlike the other batch operations.
				formOperate.getOption().setVariableValue("batchop_batchsize", String.valueOf(0));
				break;
			case "submit":
			case "unsubmit":
			case "disable":
			case "enable":
				formOperate.getOption().setVariableValue("batchop_batchsize", String.valueOf(500));
				break;
			default:
				break;
		}

	}

	private boolean validateBeforeNewFile(FormOperate formOperate){
		// The batch size is set to "0" whether or not the check below passes.
		formOperate.getOption().setVariableValue("batchop_batchsize", "0");
		IListView view = (IListView)this.getView();
		ListSelectedRowCollection selectedRow = view.getSelectedRows();

		int selectRowSize = selectedRow.size();
		boolean res = true;
		// Only more than one selection is rejected; zero or one row passes.
		if (selectRowSize > 1) {
			this.getView().showErrorNotification(ResManager.loadKDString("不支持批量创建档案，请重新选择数据。","PersonListPlugin_3", "swc-hsas-formplugin", new Object[0]));
			res = false;
		}
		return res;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
		super.afterDoOperation(afterDoOperationEventArgs);

		switch (afterDoOperationEventArgs.getOperateKey()){
			case NEW_MAIN_FILE:
			case NEW_PART_TIME_FILE:
				OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
				// A failed operation opens nothing; success ids are converted to strings for the
				// form parameter, and an empty list also opens nothing.
				if (opResult.isSuccess()) {
					List<String> personIds = opResult.getSuccessPkIds().stream()
							.map(String::valueOf)
							.collect(Collectors.toList());

					if (!personIds.isEmpty()) {
						this.addFile(personIds, afterDoOperationEventArgs.getOperateKey());
					}

				}
				break;
			case OP_IMPORT_DATA:
				// The permission check runs after the operation, so a refusal just shows a tip and
				// opens no form.
				if (!checkSalaryParamNew(OP_IMPORT_DATA)) {
					return;
				}
				this.openImportWindow();
				break;
			case OP_NEW:
				if (!checkSalaryParamNew(OP_NEW)) {
					return;
				}
				this.openAddWindow();
				break;
			default:
				break;
		}
	}

	/**
	 * 校验薪酬参数是否允许新增/引入计薪人员
	 */
	private boolean checkSalaryParamNew(String type){
		// A single switch from the helper governs both adding and importing; only the tip text
		// differs.
		if (PersonSalaryParamCheckHelper.getAllowNewAndImport()) {
			return true;
		}
		//不允许新增计薪人员
		String tip = ResManager.loadKDString("不允许新增计薪人员！", "PersonListPlugin_5", "swc-hsas-formplugin", new Object[0]);
		if (OP_IMPORT_DATA.equals(type)){
			tip = ResManager.loadKDString("不允许引入计薪人员！","PersonListPlugin_6", "swc-hsas-formplugin", new Object[0]);
		}
		this.getView().showTipNotification(tip);
		return false;
	}

	private void openImportWindow(){
		IFormView formView = this.getView();
		FormShowParameter importShowParameter = new FormShowParameter();
		// Passes the list's bill form id as "entityid", the parameter the importing page reads and
		// passes back when restarting.
		importShowParameter.setCustomParam("entityid", ((IListView)this.getView()).getBillFormId());
		importShowParameter.setFormId("hsas_person_importstart");
		importShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		importShowParameter.setCaption(ResManager.loadKDString("计薪人员引入起始页","PersonListPlugin_1", "swc-hsas-formplugin", new Object[0]));
		formView.showForm(importShowParameter);
	}
	private void openAddWindow() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("hsas_person_partadd");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setStatus(OperationStatus.ADDNEW);
		// Closing this form returns a person id, handled under PART_ADD_NEW_CALLBACK.
		showParameter.setCloseCallBack(new CloseCallBack(this, PART_ADD_NEW_CALLBACK));
		showParameter.setPermissionItemId("47156aff000000ac");
		this.getView().showForm(showParameter);
	}



	private void addFile(List<String> personIds, String methodName) {
		FormShowParameter addFileShowParameter = new FormShowParameter();
		addFileShowParameter.setFormId("hsas_addsalaryfile");
		// The "addnew" callback receives a salary file id from this form.
		addFileShowParameter.setCloseCallBack(new CloseCallBack(this, "addnew"));
		addFileShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		addFileShowParameter.setStatus(OperationStatus.ADDNEW);
		addFileShowParameter.setCustomParam("personids", personIds);
		// The main-file operation sends "A"; every other key, i.e. part-time, sends "B".
		if (NEW_MAIN_FILE.equals(methodName)) {
			addFileShowParameter.setCustomParam("emptype","A");
		} else {
			addFileShowParameter.setCustomParam("emptype","B");
		}
		// The height is adjusted on the parameter before the form is shown.
		SalaryTaxFileRelHelper.resetHeight(addFileShowParameter);
		this.getView().showForm(addFileShowParameter);
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args){
		ListShowParameter listShowParameter = (ListShowParameter)getView().getFormShowParameter();
		// Lookup lists keep the default link behaviour; otherwise the default is cancelled and the
		// focused row's person is opened.
		if(!listShowParameter.isLookUp()) {
			IListView iListView = (IListView)getView();
			args.setCancel(true);
			Long personId = (Long) iListView.getFocusRowPkId();
			openPersonFormView(personId);
		}
	}

	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
		// Double clicks are always cancelled, so the hyperlink is the only way to open a person
		// from the list.
		evt.setCancel(true);
	}

	private void openPersonFormView(Long personId) {
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_person");
		// Re-queries the person so that a row deleted since the list was loaded gives a refresh
		// hint instead of opening.
		DynamicObject personDyobj = serviceHelper.queryOne(personId);
		if(null != personDyobj) {
			showPersonFormView(personDyobj, personId);
		} else {
			getView().showErrorNotification(ResManager.loadKDString("您要读取的数据在系统中不存在，可能已经被删除，请刷新列表","PersonListPlugin_2", "swc-hsas-formplugin", new Object[0]));
		}
	}

	private void showPersonFormView(DynamicObject personDyobj, Long personId) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("hsas_person_add");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setStatus(OperationStatus.VIEW);

		//若人员被锁，则设置用锁操作员的userId
		String userId = PersonHelper.getPersonDataMutexLockUserId(personDyobj);
		// If the person is locked, the lock holder's user id is passed on; an empty id passes
		// nothing.
		if(!SWCStringUtils.isEmpty(userId)) {
			showParameter.setCustomParam("userid", userId);
		}

		getView().getFormShowParameter().getPermissionItemId();
		// The caption is the localized pattern with the person's name filled in.
		showParameter.setCaption(String.format(ResManager.loadKDString("计薪人员 - %s", "PersonListPlugin_4",  "swc-hsas-formplugin", new Object[0]),personDyobj.getString("name")));
		showParameter.setCustomParam("personid",String.valueOf(personId));
		getView().showForm(showParameter);
	}

	 @Override
	    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
	        super.closedCallBack(closedCallBackEvent);
	        String actionId =closedCallBackEvent.getActionId();
			switch (actionId) {
                case "addnew":
                    // Null or 0 means nothing was created, so no form opens.
                    Long salaryFileId = (Long) closedCallBackEvent.getReturnData();
                    if (null != salaryFileId && salaryFileId != 0) {
                        SWCSalaryFileServiceHelper.assembleSalaryFileDataAndOpenFormView(salaryFileId, this.getView());
                    }
                    break;
                case PART_ADD_NEW_CALLBACK:
                    // A person id returned by the add form is opened through the same existence
                    // check as a hyperlink click.
                    Long personId = (Long) closedCallBackEvent.getReturnData();
                    if (null != personId && personId != 0) {
                        openPersonFormView(personId);
                    }
                    break;
                default:
					break;
            }
		}

}
