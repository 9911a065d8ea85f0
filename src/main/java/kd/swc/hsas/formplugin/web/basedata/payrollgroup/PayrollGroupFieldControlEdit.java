/*
 * Governs the payroll group's header fields. The pay-subject F7 is limited to the group's country,
 * and no selection is allowed until a country is set. On bind, the single personalpay checkbox is
 * set from the comma-delimited aftercal string, and ticking the checkbox writes the string back. A
 * country change asks for confirmation when a pay subject or rule rows exist, and the callback has
 * AreaHelper clear them. The save, submit, audit and donothing_confirmchange operations are
 * cancelled unless personalpay is true. They are also cancelled when non-fixed periods are allowed
 * but no rule row exists.
 */
package kd.swc.hsas.formplugin.web.basedata.payrollgroup;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.AfterCalEnum;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class PayrollGroupFieldControlEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {
	/**
	 * Option variable set to "true" on an operation that is invoked again after the user answers
	 * Yes.
	 */
	private static final String OP_PARAM_AFTERCONFIRM = "afterconfirm";
	
	private static final String PERSONALPAY = "personalpay";
	private static final String AFTERCAL = "aftercal";
	private static final String FIELD_PAYSUBJECT = "paysubject";
	private static final String FIELD_COUNTRY = "country";
	/**
	 * Callback id that links the country-change confirmation to its branch in confirmCallBack.
	 */
	private static final String CALLBACK_COUNTRY = "callbackcountry";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
		// The listener is registered here so that the pay-subject F7 passes through
		// beforeF7Select.
		BasedataEdit paysubjectView = (BasedataEdit) this.getControl(FIELD_PAYSUBJECT);
		paysubjectView.addBeforeF7SelectListener(this);
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent arg) {
		String fieldKey = arg.getProperty().getName();
		switch (fieldKey) {
		case FIELD_PAYSUBJECT:
			long countryId = this.getModel().getDataEntity().getLong("country.id");
			// A country id of 0 cancels the F7 with an error; otherwise the list is filtered to
			// pay subjects of that country.
			if (0 == countryId) {
				this.getView().showErrorNotification(ResManager.loadKDString("请选择国家地区后再选择“计算规则”“支付主体”“期间类型”。", "PayrollGroupFieldControlEdit_7", "swc-hsas-formplugin", new Object[0]));
				arg.setCancel(true);
			} else {
				// 薪资组下的支付主体要属于其对应的国家
				ListShowParameter param = (ListShowParameter) arg.getFormShowParameter();
				param.getListFilterParameter().setFilter(new QFilter("country.id", "=", countryId));
			}
		}
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		cascadeAfterCal();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only the first change in the set is read.
		ChangeData changeData = e.getChangeSet()[0];
		Object newValue = changeData.getNewValue();
		String fieldKey = e.getProperty().getName();
		// A non-null value is handled for personalpay and country. A cleared value is handled only
		// for country, so clearing the country still goes through the confirmation check.
		if (null != newValue) {
			switch (fieldKey) {
			case PERSONALPAY:
				updateAfterCalStr();
				break;
			case FIELD_COUNTRY:
				checkConfirmPage(changeData.getOldValue());
				break;
			default:
				break;
			}
		} else {
			switch (fieldKey) {
			case FIELD_COUNTRY:
				checkConfirmPage(changeData.getOldValue());
				break;
			default:
				break;
			}
		}

	}
	/*
	 * 检查本次变更是否需要确认
	 */
	private void checkConfirmPage(Object oldValue) {
		// 支付主体
		Object paysubject = this.getModel().getDataEntity().get(FIELD_PAYSUBJECT);
		// 计算规则
		DynamicObjectCollection fixedperiodcalruleentry = this.getModel().getEntryEntity("fixedperiodcalruleentry");
		// 非固定期间计算规则
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		// 如果上述字段都为空，则不用弹确认窗口
		if (null == paysubject 
				&& 0 == fixedperiodcalruleentry.size() 
				&& 0 == entryEntity.size()) {
			// No pay subject and both rule tables empty: nothing would be lost, so no dialog is
			// shown.
			return;
		} else {
			// No previous country means the country is being set for the first time, and nothing
			// is asked.
			if (oldValue == null) {
				return;
			}
			DynamicObject country = (DynamicObject)oldValue;
			Object countryId = country.get("id");
			// The old country's id as a string, or an empty string when it has no id. It is passed
			// as the dialog's custom value for the callback.
			String customValue ="";
			if(countryId!=null){
				customValue = String.valueOf(countryId);
			}
			
			this.getView().showConfirm(ResManager.loadKDString("切换后将清空“计算规则”“期间类型”“支付主体”，请确定是否切换", "PayrollGroupFieldControlEdit_8", "swc-hsas-formplugin", new Object[0]), "",
					MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener(CALLBACK_COUNTRY), null,customValue);
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		// These four operation keys share the validation below; any other key passes unchecked.
		switch (operateKey) {
		case "save":
		case "submit":
		case "audit":
		case "donothing_confirmchange":
			// 校验核算后处理方式至少选择一种
			boolean isAfterCal = checkAfterCal();
			// Cancels and returns before the entry check, so only one message is shown.
			if (!isAfterCal) {
				args.setCancel(true);
				String msg = ResManager.loadKDString("请至少选择一种核算后处理方式。", "PayrollGroupFieldControlEdit_5", "swc-hsas-formplugin", new Object[0]);
				this.getView().showErrorNotification(msg);
				return;
			}
			// 校验非固定期间计算规则分录是否为空
			IDataModel dataModel = this.getModel();
			validateEntryEntityIsEmpty(dataModel, args);
			break;
		}
	}

	/**
	 * True only when personalpay is Boolean.TRUE; null or false gives false.
	 */
	private boolean checkAfterCal() {
		Boolean personalpay = (Boolean) this.getModel().getValue(PERSONALPAY);
		if (null != personalpay && personalpay) {
			return true;
		}
		return false;
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// The country callback hands the pay-subject field and both rule tables to AreaHelper. Any
		// other callback id is treated as an operation key and invoked again on Yes with the
		// afterconfirm option set.
		switch (messageBoxClosedEvent.getCallBackId()) {
		case CALLBACK_COUNTRY:
			String[] keys = new String[] {FIELD_PAYSUBJECT};
			String[] entryEntityKeys = new String[] {"fixedperiodcalruleentry","entryentity"};
			AreaHelper.confirmAfterModifyCountry(messageBoxClosedEvent, this.getModel(), this.getView(), keys, entryEntityKeys);
			break;
		default:
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				OperateOption operateOption = OperateOption.create();
				operateOption.setVariableValue(OP_PARAM_AFTERCONFIRM, "true");
				this.getView().invokeOperation(messageBoxClosedEvent.getCallBackId(), operateOption);
			}
			break;
		}
		
	}

	/**
	 * 勾选【是否允许非固定期间绑定计算规则】时非固定期间计算规则分录不允许为空
	 *
	 * @param dataModel
	 * @param args
	 */
	private void validateEntryEntityIsEmpty(IDataModel dataModel, BeforeDoOperationEventArgs args) {
		// When the flag is ticked, an empty entryentity cancels the operation with a tip.
		boolean isAllowNoFixedPeriod = (Boolean) dataModel.getValue("isallownofixedperiod");
		if (isAllowNoFixedPeriod) {
			int rowCount = dataModel.getEntryRowCount("entryentity");
			if (rowCount == 0) {
				String tipMsg = ResManager.loadKDString("请添加非固定核算周期使用的计算规则", "PayrollGroupFieldControlEdit_2", "swc-hsas-formplugin", new Object[0]);
				this.getView().showTipNotification(tipMsg);
				args.setCancel(true);
				return;
			}
		}

	}
	
	/**
	 * 将核算后处理方式拼接为逗号分隔的字符串
	 */
	private void updateAfterCalStr() {
		Boolean personalpay = (Boolean) this.getModel().getValue(PERSONALPAY);
		StringBuilder sb = new StringBuilder();
		// Opens with a comma, and each selected code is followed by a comma. With code C ticked,
		// the result is ",C,".
		sb.append(',');
		if (null != personalpay && personalpay) {
			sb.append(AfterCalEnum.PERSONALPAY.getCode());
			sb.append(',');
		}
		// With nothing ticked only "," remains, so a second comma is added and ",," is stored.
		if (SWCStringUtils.equals(",", sb.toString())) {
			sb.append(',');
		}
		String afterCalStr = sb.toString();
		this.getModel().setValue(AFTERCAL, afterCalStr);
	}
	
	/**
	 * 级联到单个字段
	 */
	private void cascadeAfterCal() {
		// Substring search of the stored string: if it contains the code, personalpay is set to
		// true, otherwise false. A null or empty string leaves personalpay unchanged.
		String aftercal = (String)this.getModel().getValue(AFTERCAL);
		if(SWCStringUtils.isNotEmpty(aftercal)) {
			if(aftercal.indexOf(AfterCalEnum.PERSONALPAY.getCode()) >=0) {
				this.getModel().setValue(PERSONALPAY, Boolean.TRUE);
			}else {
				this.getModel().setValue(PERSONALPAY, Boolean.FALSE);
			}
		}
	}

}
