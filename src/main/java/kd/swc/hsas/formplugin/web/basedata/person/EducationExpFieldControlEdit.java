/*
 * Controls the fields of an education-experience record form that runs as a child of a person
 * page. Save and modify are cancelled, with a tip on the parent, when the person's data source
 * fails the salary-parameter check; after binding, the same check hides the modify button.
 * Choosing a graduate school fills the school type from the school's characteristics and locks the
 * school-record field. If no school or the school with id OTHERSCHOOLID is chosen, school record
 * stays editable and becomes required. Admission and graduation dates are checked against each
 * other and against the person's birthday. After a refresh, the form closes itself when the person
 * has no education records left.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.person.PersonHelper;
import kd.swc.hsas.business.person.PersonSalaryParamCheckHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Desc 人员 - 教育经历
 */
public class EducationExpFieldControlEdit extends AbstractFormPlugin {

	/**
	 * Field key of the graduate school reference; its value drives setSchoolType both on load and
	 * on change.
	 */
	private static final String GRADUATESCHOOL = "graduateschool";

	private static final String SCHOOLRECORD = "schoolrecord"; // 院校学历字段

	private static final String SCHOOLTYPE = "schooltype"; // 院校类别字段

	private static final String OP_SAVE = "save"; // 保存操作
	
	private static final String OP_MODIFY = "modify"; // 调整操作
	
	private static final String OP_REFRESH = "refresh"; // 刷新操作
	
    /**
     * Graduate school id that setSchoolType handles like an empty school: school record stays
     * editable and required.
     */
    private final Long OTHERSCHOOLID = 127030L;
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		if (OP_SAVE.equals(formOperate.getOperateKey()) || OP_MODIFY.equals(formOperate.getOperateKey())) {
			// The person id comes from this form's custom params; a null data source skips the
			// check entirely.
			String personId=(String) this.getView().getFormShowParameter().getCustomParam("personid");
			String dataSource = PersonSalaryParamCheckHelper.getDataSourceByPersonId(personId);
			// 校验薪酬参数，不通过则提示并取消操作
			if (dataSource != null && !PersonSalaryParamCheckHelper.checkSalaryParam(dataSource,this.getView().getEntityId())) {
				// The tip goes to the parent view, which stays visible while this embedded form's
				// operation is cancelled.
				this.getView().getParentView().showTipNotification(
						PersonSalaryParamCheckHelper.getDataSourceConcreteDesc(dataSource));
				args.setCancel(true);
				// 更新父页面
				IFormView parentView = this.getView().getParentView();
				parentView.invokeOperation("refresh");
				this.getView().sendFormAction(parentView);
			}
		}
	}
	
	/**
	 * 子页面操作完成后事件
	 * @param afterDoOperationEventArgs
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// Only the refresh operation triggers this; the person id is read from the parent's
		// params, not this form's.
		if(OP_REFRESH.equals(operateKey)){
			String billFormId = "hsas_educationexp";
			IFormView parentView = this.getView().getParentView();
			String personId=(String) parentView.getFormShowParameter().getCustomParam("personid");
			SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper(billFormId);
			QFilter filter = new QFilter("person.id",
					"=", personId);
			DynamicObject[] dynamicObjects = swcDataServiceHelper.query(new QFilter[]{filter});
			// When no education row is left for the person, for example after the last one was
			// deleted, the form closes instead of showing an empty record.
			if(dynamicObjects == null || dynamicObjects.length == 0){
				this.getView().invokeOperation("close");
			}
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// 如果毕业院校已经存在，就设置院校类别及院校学历
		if (this.getModel().getValue(GRADUATESCHOOL) != null) {
			setSchoolType();
		}
	}

	/**
	 * afterBindData事件
	 */
	@Override
	public void afterBindData(EventObject e) {
		checkSalaryParam();
	}
	
	/**
	 * 校验薪酬参数，不通过则隐藏调整按钮
	 */
	private void checkSalaryParam() {
		String dataSource = PersonSalaryParamCheckHelper.getDataSourceByPersonId(
				(String) this.getView().getFormShowParameter().getCustomParam("personid"));
		boolean isAllowModify = PersonSalaryParamCheckHelper.checkSalaryParam(dataSource,this.getView().getEntityId());
		// Only the modify button is hidden on failure; save is still guarded in beforeDoOperation.
		if (!isAllowModify) {
			this.getView().setVisible(Boolean.FALSE, new String[]{"modify"});
		}
	}
	

	@Override
	public void afterCreateNewData(EventObject e) {
		IFormView parentView = this.getView().getParentView();
		// A form opened without a parent gets no default person.
		if (null != parentView) {
			String personId = (String) parentView.getFormShowParameter().getCustomParam("personid");
			if (!SWCStringUtils.isEmpty(personId)) {
				// 设置创建单据信息中的人员字段的默认值
				this.getModel().setValue("person", personId);
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Each branch reads the new value from the first change-set row; only the three keys below
		// have any effect.
		String fieldKey = e.getProperty().getName();
		String dateOperateName = "";

		switch (fieldKey) {
		case "admissiondate": {
			// 获取入学日期字段值
			Date admissionDate = e.getChangeSet()[0].getDataEntity().getDate("admissiondate");
			// A cleared date is not validated.
			if (null != admissionDate) {
				dateOperateName = ResManager.loadKDString("入学日期", "EducationExpFieldControlEdit_2",
						"swc-hsas-formplugin", new Object[0]);
				validateWithBirthday(admissionDate, fieldKey, dateOperateName);
			}
			break;
		}
		case "graduationdate": {
			// 获取毕业日期字段值
			Date graduationDate = e.getChangeSet()[0].getDataEntity().getDate("graduationdate");
			if (null != graduationDate) {
				dateOperateName = ResManager.loadKDString("毕业日期", "EducationExpFieldControlEdit_3",
						"swc-hsas-formplugin", new Object[0]);
				validateWithBirthday(graduationDate, fieldKey, dateOperateName);

			}

			break;
		}
		case GRADUATESCHOOL: {
			setSchoolType();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * 设置毕业院校类别
	 */
	private void setSchoolType() {
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		// The school-record control is needed to toggle its mandatory flag, which is a view
		// setting rather than model data.
		FieldEdit positionPart = ((FieldEdit) this.getView().getControl(SCHOOLRECORD));
		// 如果毕业院校不为空且不是其他院校，就按毕业院校的院校特征设置院校类别
		if (model.getValue(GRADUATESCHOOL) != null&&model.getDataEntity().getLong("graduateschool.id")!=OTHERSCHOOLID) {
			// 将院校学历字段清空,并将院校学历设置为不可编辑
			model.setValue(SCHOOLRECORD, null);
			view.setEnable(Boolean.FALSE, SCHOOLRECORD);
			DynamicObject schoolDy = this.getModel().getDataEntity().getDynamicObject(GRADUATESCHOOL);
			DynamicObjectCollection charactCollection = schoolDy.getDynamicObjectCollection("collegecharact");
			// The school's collegecharact collection is assigned to the school type field.
			model.setValue(SCHOOLTYPE, charactCollection);
			positionPart.setMustInput(false);
		} else {
			// 将院校类别字段清空,并将院校学历设置为可编辑且必录
			view.setEnable(Boolean.TRUE, SCHOOLRECORD);
			model.setValue(SCHOOLTYPE, null);
			positionPart.setMustInput(true);
		}
	}

	/**
	 * 验证入学日期,如果已输入毕业日期，入学日期不能晚于毕业日期
	 * 
	 * @param view
	 * @param parentView
	 * @param admissionDate
	 */
	private void validateAdmissionDate(IFormView view, IFormView parentView, Date admissionDate) {
		// 如果已输入毕业日期，入学日期不能晚于毕业日期
		Date graduationDate = this.getModel().getDataEntity().getDate("graduationdate");
		// The comparison is strict, so equal dates pass; an admission date one day after the
		// graduation date clears admission.
		if (null != graduationDate && admissionDate.after(graduationDate)) {
			// 将入学日期字段清空
			this.getModel().setValue("admissiondate", null);
			PersonHelper.showNotification(parentView, view, ResManager.loadKDString("毕业日期不能早于入学日期","EducationExpFieldControlEdit_0", "swc-hsas-formplugin", new Object[0]));
		}
	}

	/**
	 * 验证毕业日期,如果已输入入学日期，毕业日期不能早于入学日期
	 * 
	 * @param view
	 * @param parentView
	 * @param graduationDate
	 */
	private void validateGraduationDate(IFormView view, IFormView parentView, Date graduationDate) {
		// 如果已输入入学日期，毕业日期不能早于入学日期
		Date admissionDate = this.getModel().getDataEntity().getDate("admissiondate");
		// The comparison is strict, so equal dates pass; a graduation date one day before the
		// admission date clears graduation.
		if (null != admissionDate && admissionDate.after(graduationDate)) {
			// 将毕业日期字段清空
			this.getModel().setValue("graduationdate", null);
			PersonHelper.showNotification(parentView, view, ResManager.loadKDString("毕业日期不能早于入学日期","EducationExpFieldControlEdit_1", "swc-hsas-formplugin", new Object[0]));
		}
	}

	/**
	 * 验证日期是否小于生日，如果小于生日提示
	 * 
	 * @param view
	 * @param parentView
	 * @param date
	 * @param fieldKey
	 * @param errorMsg
	 */
	private void validateLessThanBirthday(IFormView view, IFormView parentView, Date date, String fieldKey,
			String errorMsg) {
		// The birthday is read from the person reference set in afterCreateNewData; when the
		// helper returns null, the check is skipped.
		Date birthDay = PersonHelper
				.getPersonBirthDay(this.getModel().getDataEntity().getDynamicObject("person"));
		if (null != birthDay && date.before(birthDay)) {
			// 将该日期字段清空
			this.getModel().setValue(fieldKey, null);
			PersonHelper.showNotification(parentView, view, errorMsg);
		}

	}

	/**
	 * 验证日期输入合法，大于出生日期
	 * 
	 * @param date
	 * @param fieldKey
	 * @param dateOperateName
	 */
	private void validateWithBirthday(Date date, String fieldKey, String dateOperateName) {
		// Runs the graduation check, the admission check and the birthday check, in that order, on
		// the same date; each check that fails clears its own field and notifies through
		// PersonHelper.showNotification.
		final IFormView view = this.getView();
		IFormView parentView = view.getParentView();
		// 如果已输入入学日期，毕业日期不能早于入学日期
		validateGraduationDate(view, parentView, date);
		// 如果已输入毕业日期，入学日期不能晚于毕业日期
		validateAdmissionDate(view, parentView, date);
		// 验证日期不能小于出生日期
		validateLessThanBirthday(view, parentView, date, fieldKey,
				String.format(ResManager.loadKDString("%s不能早于出生日期","EducationExpFieldControlEdit_4", "swc-hsas-formplugin", new Object[0]), dateOperateName));
	}
}
