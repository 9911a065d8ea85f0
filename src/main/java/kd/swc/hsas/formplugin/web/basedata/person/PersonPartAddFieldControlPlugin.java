/*
 * Keeps the fields of a person entry form consistent while the user edits them. propertyChanged
 * routes each changed field to a handler that fills derived values, locks or unlocks fields, or
 * rejects a bad value: org unlocks jobscm, jobscm filters and unlocks job, position fills and
 * locks adminorg, and an 18-character number of credential type "1010" fills birthday and gender.
 * An employee number pulls matching user data into the form. Birthday, position start date and
 * entry date are checked against each other, and a value that breaks the order is set back to null
 * with a tip. jobscm and job start disabled on new data, so job can be picked only after org and
 * jobscm are set.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.person.PersonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPersonServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class PersonPartAddFieldControlPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(PersonPartAddFieldControlPlugin.class);
    
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin on the job field so beforeF7Select runs each time the job picker
        // opens.
        BasedataEdit jobF7 = (BasedataEdit) this.getControl("job");
        jobF7.addBeforeF7SelectListener(this);
    }


    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Both fields stay locked until orgPropertyChange and jobScmPropertyChange unlock them in
        // turn.
        this.getView().setEnable(Boolean.FALSE, "jobscm","job");
    }

    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // Fields not listed fall to default and are ignored. Each handler reads only the first
        // entry of the change set.
        switch (fieldKey) {
            case "position":
                positionPropertyChange(e);
                break;
            case "credentialstype":
                credentialsTypePropertyChange(e);
                break;
            case "credentialsnumber":
                credentialsNumberPropertyChange(e);
                break;
            case "empnumber":
                empNumberPropertyChanged(e);
                break;
            case "birthday":
                birthdayPropertyChange(e);
                break;
            case "posstartdate":
                posStartDatePropertyChange(e);
                break;
            case "org":
                orgPropertyChange(e);
                break;
            case "jobscm":
                jobScmPropertyChange(e);
                break;
            case "entrydate":
                entryDateChange(e);
                break;
            default:
                break;
        }
    }

    /**
     * 入职日期修改
     */
    private void entryDateChange(PropertyChangedArgs e) {
        Date posStartDate = this.getModel().getDataEntity().getDate("posstartdate");
        if(posStartDate == null) {
            return;
        }
        ChangeData changeData = e.getChangeSet()[0];
        Date entryDate = (Date) changeData.getNewValue();
        // Entry date may not be later than the position start date. An entry date one day after it
        // is cleared, while equal dates pass because before is strict. With no start date the
        // check is skipped by the early return.
        if(entryDate != null && posStartDate.before(entryDate)) {
            // The reset runs between beginInit and endInit so that setting null does not raise
            // another property-changed event. updateView then refreshes the field on the client.
            this.getModel().beginInit();
            this.getModel().setValue("entrydate",null);
            this.getModel().endInit();
            this.getView().updateView("entrydate");
            this.getView().showTipNotification(ResManager.loadKDString("入职日期不能晚于任职开始日期","EmpPosInfoFieldControlEdit_21","swc-hsas-formplugin",new Object[0]));
        }
    }

    /**
     * 岗位F7选择前传入所选序列
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        if ("job".equals(fieldKey)) {
            // 序列
            DynamicObject jobScm = (DynamicObject) this.getModel().getValue("jobscm");
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // Passes the chosen sequence id to the list form as the custom parameter
            // selectedRowIds.
            listShowParameter.setCustomParam("selectedRowIds", jobScm.getString("id"));
        }

    }

    /**
     * 序列发生变化
     */
    private void jobScmPropertyChange(PropertyChangedArgs e) {
        IFormView formView = this.getView();
        // Any change of sequence empties job first, since a job picked under the old sequence may
        // not belong to the new one.
        this.getModel().setValue("job", null);
        ChangeData jobScmChangeData = e.getChangeSet()[0];
        DynamicObject jobScmDyobj = (DynamicObject) jobScmChangeData.getNewValue();
        if (null != jobScmDyobj) {
            formView.setEnable(Boolean.TRUE, "job");
            filterJob(jobScmDyobj.get("id"));
        }else{
            formView.setEnable(Boolean.FALSE, "job");
        }
    }

    /**
     * 过滤岗位
     */
    private void filterJob(Object jobScmId) {
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl("job");
        // Limits the picker to jobs of this sequence whose enable value is "1".
        QFilter qFilter = new QFilter("jobscm", "=", jobScmId);
        qFilter.and(new QFilter("enable", "=", "1"));
        // Replaces any filter set by an earlier sequence change rather than adding to it.
        basedataEdit.setQFilters(Collections.singletonList(qFilter));
    }
    
    private void orgPropertyChange(PropertyChangedArgs e) {
        IFormView formView = this.getView();
        IDataModel dataModel = this.getModel();
        ChangeData orgChangeData = e.getChangeSet()[0];
        DynamicObject orgDyobj = (DynamicObject) orgChangeData.getNewValue();
        if (null != orgDyobj) {
            formView.setEnable(Boolean.TRUE, "jobscm");
        }else{
            // Clearing org empties both fields. Setting jobscm to null here also triggers
            // jobScmPropertyChange, which clears job and locks it again.
            formView.setEnable(Boolean.FALSE, "jobscm","job");
            dataModel.setValue("jobscm", null);
            dataModel.setValue("job", null);
        }
    }

    private void posStartDatePropertyChange(PropertyChangedArgs e) {
        Date posStartDate = (Date) e.getChangeSet()[0].getNewValue();
        if(posStartDate == null) {
            return;
        }
        Date birthDay = PersonPartAddFieldControlPlugin.this.getModel().getDataEntity()
                .getDate("birthday");
        // The first check rejects a start date earlier than the birthday.
        if (isPosStartDateLessThanBirthDay(birthDay, posStartDate)) {
            this.getModel().beginInit();
            this.getModel().setValue("posstartdate",null);
            this.getModel().endInit();
            this.getView().updateView("posstartdate");
            this.getView().showTipNotification(ResManager.loadKDString("任职开始日期不能早于出生日期","EmpPosInfoFieldControlEdit_12","swc-hsas-formplugin",new Object[0]));
        }
        // The local posStartDate still holds the entered value after the first reset, so this
        // check runs as well and a second tip can appear.
        Date entryDate = this.getModel().getDataEntity().getDate("entrydate");
        // Same rule as entryDateChange, checked from the start-date side, so the order in which
        // the two dates are entered does not matter.
        if(entryDate != null && posStartDate.before(entryDate)) {
            this.getModel().beginInit();
            this.getModel().setValue("posstartdate",null);
            this.getModel().endInit();
            this.getView().updateView("posstartdate");
            this.getView().showTipNotification(ResManager.loadKDString("入职日期不能晚于任职开始日期","EmpPosInfoFieldControlEdit_21","swc-hsas-formplugin",new Object[0]));
        }
    }

    private void positionPropertyChange(PropertyChangedArgs e) {
        Object positionDyobj = e.getChangeSet()[0].getNewValue();

        if (null != positionDyobj) {
            // Looks up the selected position in hbss_position to read its admin org. That org is
            // then written to adminorg and locked, so it stays tied to the position. Clearing
            // position empties adminorg and unlocks it.
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hbss_position");
            DynamicObject positionDobj = serviceHelper.queryOne("adminorg.id", ((DynamicObject) positionDyobj).get("id"));
            Object adminOrgId = positionDobj.getLong("adminorg.id");
            this.getModel().setValue("adminorg", adminOrgId);
            this.getView().setEnable(Boolean.FALSE, "adminorg");
        } else {
            this.getModel().setValue("adminorg", null);
            this.getView().setEnable(Boolean.TRUE, "adminorg");
        }
    }

    private void credentialsTypePropertyChange(PropertyChangedArgs e) {
        Object credentialsType = e.getChangeSet()[0].getNewValue();
        if (credentialsType == null) {
            return;
        }
        String credentialsNumber = (String) this.getModel().getValue("credentialsnumber");
        if (null == credentialsNumber) {
            return;
        }
        // Birthday and gender are derived only when the type id is "1010" and the number has
        // exactly 18 characters. credentialsNumberPropertyChange applies the same test, so either
        // field may be filled first.
        if (credentialsNumber.length() == 18 && SWCStringUtils.equals("1010", ((DynamicObject) credentialsType).getString("id"))) {
            setBirthDay(credentialsNumber);
            setGender(credentialsNumber);
        }
    }

    private void credentialsNumberPropertyChange(PropertyChangedArgs e) {
        Object credentialsType = this.getModel().getValue("credentialstype");
        if (null == credentialsType){
            return;
        }
        if (SWCStringUtils.equals("1010", ((DynamicObject) credentialsType).getString("id"))) {
            String credentialsNumber = (String) e.getChangeSet()[0].getNewValue();
            if(null == credentialsNumber){
                return;
            }
            if (credentialsNumber.length() == 18) {
                setBirthDay(credentialsNumber);
                setGender(credentialsNumber);
            }
        }
    }

    private void setGender(String credentialsNumber) {
        // Reads only the 17th character (index 16). For example, '3' sets gender 1 and '4' sets 2.
        // A non-digit there leaves the gender as it is.
        String gender = credentialsNumber.substring(16, 17);
        if (!Character.isDigit(gender.charAt(0))) {
            return;
        }
        Integer genderInt = Integer.valueOf(gender);
        if (genderInt % 2 != 0) {
            this.getModel().setValue("gender", 1);
        } else {
            this.getModel().setValue("gender", 2);
        }
    }

    private void setBirthDay(String credentialsNumber) {
        // PersonHelper parses the birthday from the number. A null result leaves the current
        // birthday untouched. Setting a value raises birthdayPropertyChange, which then validates
        // it.
        Date birthDay = PersonHelper.getBirthDayByCredentialsNumber(credentialsNumber);
        if (null != birthDay) {
            this.getModel().setValue("birthday", birthDay);
        }
    }

    private void birthdayPropertyChange(PropertyChangedArgs e) {
        Date birthDay = (Date) e.getChangeSet()[0].getNewValue();
        if(birthDay == null) {
            return ;
        }
        // A birthday that fails the age check is cleared. This reset is not wrapped in beginInit,
        // so it re-enters this handler, which returns at the null check.
        if (!PersonHelper.isAgeValidatePass(birthDay)) {
            this.getModel().setValue("birthday", null);
            this.getView().showTipNotification(ResManager.loadKDString("计薪人员的年龄必须大于16岁", "PersonFieldControlEdit_0", "swc-hsas-formplugin", new Object[0]));
        } else {
            Date posStartDate = (Date) this.getModel().getValue("posstartdate");
            // Rejects a birthday later than an already entered position start date.
            if (isPosStartDateLessThanBirthDay(birthDay, posStartDate)) {
                this.getModel().setValue("birthday", null);
                this.getView().showTipNotification(ResManager.loadKDString("出生日期不能晚于任职开始日期","PersonPartAddFieldControlPlugin_0","swc-hsas-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 任职开始日期是否早于出生日期
     */
    private boolean isPosStartDateLessThanBirthDay(Date birthDay, Date posStartDate) {
        // A missing date on either side counts as no conflict, so callers skip the check until
        // both dates are set.
        if (birthDay == null) {
            return false;
        }
        if(posStartDate == null) {
            return false;
        }
        // The comparison is strict, so a start date on the birthday itself is accepted.
        return posStartDate.before(birthDay);
    }

    private void empNumberPropertyChanged(PropertyChangedArgs e){
        ChangeData changeData = e.getChangeSet()[0];
        String empNumber = (String) changeData.getNewValue();
        if(empNumber == null) {
            return;
        }
        Map<String, Object> userInfo = SWCPersonServiceHelper.getUserInfoByNumber(empNumber);
        // An empty map means no user matched the number, and the form is left unchanged.
        if(!userInfo.isEmpty())setEmpNumberSyncData(userInfo);
    }

    /**
     * 根据编码获取对应的人员信息 带入人员基本信息
     */
    private void setEmpNumberSyncData(Map<String, Object> userInfo) {
        IDataModel dataModel = this.getModel();
        // Each setValue raises propertyChanged, so the copied birthday still goes through
        // birthdayPropertyChange.
        dataModel.setValue("name", userInfo.get("name"));
        dataModel.setValue("birthday", userInfo.get("birthday"));
        dataModel.setValue("phone", userInfo.get("phone"));
        dataModel.setValue("peremail", userInfo.get("email"));
        dataModel.setValue("gender", userInfo.get("gender"));
        String  idCard = (String) userInfo.get("idcard");
        if(!SWCStringUtils.isEmpty(idCard)) {
            // The type is set before the number so that credentialsNumberPropertyChange sees type
            // "1010". An 18-character id card then refills birthday and gender from the number,
            // which can replace the values copied just above.
            dataModel.setValue("credentialstype", "1010");
            dataModel.setValue("credentialsnumber", idCard);
        }
    }
}
