/*
 * Drives an employee position record card: it keeps the chain org → job system (jobscm) → job →
 * job level and grade consistent, enabling each field only when its parent has a value and
 * narrowing each F7 list with filters. Date fields are checked against entry date, birthday or
 * position start date, and a bad value is cleared without firing change events again. A chosen
 * labor relation status pushes its labor relation type up to a parent or sibling card.
 * beforeBindData stores the record status in the page cache, and laborRelStatusChange reads it
 * later. Save and edit operations first pass the person's salary parameter check.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.person.PersonHelper;
import kd.swc.hsas.business.person.PersonSalaryParamCheckHelper;
import kd.swc.hsbp.business.dto.checkresult.CheckResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.entity.SWCI18NParam;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 员工任职记录字段控制
 */
public class BaseEmpPosEntFieldControlEdit extends AbstractFormPlugin implements BeforeF7SelectListener{

    /**
     * Field key of the labor relation status control, also used as a switch case in
     * propertyChanged.
     */
    private static final String LABOR_REL_STATUS = "laborrelstatus";

    /**
     * Maps each of the five date field keys to its localized label; setBirthdayErrorMsg looks up
     * the changed key here to build the birthday error, and propertyChanged only sends it these
     * five keys.
     */
    private static final Map<String, SWCI18NParam> DATE_MAP;

    static {
        // Filled once when the class loads and only read afterwards.
        DATE_MAP = new HashMap<>(16);
        DATE_MAP.put("entrydate", new SWCI18NParam("入职日期", "BaseEmpPosEntFieldControlEdit_0", "swc-hsas-formplugin"));
        DATE_MAP.put("regulardate", new SWCI18NParam("转正日期", "BaseEmpPosEntFieldControlEdit_1", "swc-hsas-formplugin"));
        DATE_MAP.put("quitdate", new SWCI18NParam("离职/退休日期", "BaseEmpPosEntFieldControlEdit_2", "swc-hsas-formplugin"));
        DATE_MAP.put("lastworkdate", new SWCI18NParam("用工最后工作日", "BaseEmpPosEntFieldControlEdit_3", "swc-hsas-formplugin"));
        DATE_MAP.put("lastworkday", new SWCI18NParam("任职最后工作日", "BaseEmpPosEntFieldControlEdit_4", "swc-hsas-formplugin"));
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        IFormView formView = this.getView();

        if(SWCStringUtils.equals("hsas_empposinfoent", formView.getEntityId())){
            // 设置劳动关系状态级联
            setLaborRelStatusCascade();
        }

        // Cached so that laborRelStatusChange can tell later whether the record was new ("A" or
        // empty) when it was loaded.
        String status = (String)(this.getModel().getValue("status"));
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        pageCache.put("status", status);

        OperationStatus operationStatus = formView.getFormShowParameter().getStatus();
        // compareTo returning 0 means the same enum constant, that is, the card is opened in
        // add-new mode.
        if(operationStatus.compareTo(OperationStatus.ADDNEW) == 0){
            setAdvConStyleAsFlex(formView);
        }

        // 根据任职经历、在职信息中的值判断控件是否可编辑
        setFieldEnable(formView);
    }

    /**
     * Rebuilds at load time the same enablement that the change handlers keep at runtime: jobscm
     * is editable only with an org, job only with a jobscm, level and grade only with a job. The
     * job F7 filter is restored from the loaded jobscm first.
     */
    private void setFieldEnable(IFormView formView) {

        Object org = this.getModel().getValue("org");
        Object jobSecm = this.getModel().getValue("jobscm");

        if(null != jobSecm){
            cascadeJob(((DynamicObject) jobSecm).get("id"));
        }

        if(null != org){
            formView.setEnable(Boolean.TRUE, new String[]{"jobscm"});
        } else {
            formView.setEnable(Boolean.FALSE, new String[]{"jobscm"});
        }

        if(null != jobSecm){
            formView.setEnable(Boolean.TRUE, new String[]{"job"});
            // 按职务级联职务级别、职务等级
            Object job = this.getModel().getValue("job");
            if(null != job ){
                formView.setEnable(Boolean.TRUE, new String[]{"joblevel", "jobgrade"});
                // Uses the job object bound to the model as is; jobChange reloads it from hbss_job
                // instead.
                cascadeJobProp((DynamicObject) job, formView, "joblevel");
                cascadeJobProp((DynamicObject) job, formView, "jobgrade");
            } else {
                formView.setEnable(Boolean.FALSE, new String[]{"joblevel", "jobgrade"});
            }
        } else {
            formView.setEnable(Boolean.FALSE, new String[]{"job", "joblevel", "jobgrade"});
        }
    }

    /**
     * Limits the laborrelstatus F7 to statuses whose labor relation type equals the one on
     * empposinfo; no filter is set if empposinfo is not an object or has no type.
     */
    private void setLaborRelStatusCascade(){
        Object empPosInfoObj = this.getModel().getValue("empposinfo");
        if(empPosInfoObj instanceof DynamicObject){
            DynamicObject empPosInfoDyobj = (DynamicObject)empPosInfoObj;

            BasedataEdit laborRelStatus = this.getView().getControl("laborrelstatus");

            Object laborTypeObj = empPosInfoDyobj.get("laborreltype.id");
            if(null != laborTypeObj){
                QFilter qFilter = new QFilter("laborreltype.id", "=", laborTypeObj);
                laborRelStatus.setQFilters(Collections.singletonList(qFilter));
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the job control is registered, so beforeF7Select sees no other field.
        BasedataEdit jobF7 = (BasedataEdit)this.getControl("job");
        jobF7.addBeforeF7SelectListener(this);
    }

    /**
     * Used in add-new mode: the advconap panel gets a negative bottom padding and margins, cannot
     * collapse, has an empty title, and advtoolbar is hidden.
     */
    private void setAdvConStyleAsFlex(IFormView formView){
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> padding = new HashMap<>();
        padding.put("b", "-20px");
        Map<String, Object> margin = new HashMap<>();
        margin.put("t", "0px -45px -45px -45px");
        Map<String, Object> style = new HashMap<>();
        style.put("p", padding);
        style.put("m", margin);
        map.put("s", style);
        map.put("collapsible", Boolean.FALSE);
        map.put("text", "");
        formView.updateControlMetadata("advconap", map);

        formView.setVisible(Boolean.FALSE, new String[]{"advtoolbar"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        String fieldKey = e.getProperty().getName();
        switch (fieldKey){
            case "org":
                orgChange(e);
                break;
            case "jobscm":
                jobScmChange(e);
                break;
            case "job":
                jobChange(e);
                break;
            case LABOR_REL_STATUS:
                laborRelStatusChange(e);
                break;
            case "regulardate":
                // 转正日期校验
                validateRegularDate(e);
                validateWithBirthday(e, fieldKey);
                break;
            case "entrydate":
            case "quitdate":
            case "lastworkdate":
            case "lastworkday":
                // 出生日期校验
                validateWithBirthday(e, fieldKey);
                break;
        }
    }

    /**
     * 转正日期校验
     *
     * @param e
     */
    private void validateRegularDate(PropertyChangedArgs e){

        // 获取转正日期
        Date date = (Date)e.getChangeSet()[0].getNewValue();
        // A cleared date has nothing to compare.
        if(null == date){
            return;
        }
        // 获取入职日期
        Date entryDate = (Date)this.getModel().getValue("entrydate");

        // before() is strict, so a regular date on the same day as entry passes; with no entry
        // date nothing is checked.
        if(null != entryDate && date.before(entryDate)){
            // 清空本次赋值
            setValueWithoutPropertyChanged("regulardate", null);

            String errorMsg = ResManager.loadKDString("转正日期不能早于入职日期", "BaseEmpPosEntFieldControlEdit_5", "swc-hsas-formplugin");
            PersonHelper.showNotification(this.getView().getParentView(), this.getView(), errorMsg);
        }
    }

    /**
     * 校验日期不能早于人员信息中出生日期
     *
     * @param e
     * @param fieldKey
     */
    private void validateWithBirthday(PropertyChangedArgs e, String fieldKey){
        // 获取日期
        Date date = (Date)e.getChangeSet()[0].getNewValue();
        // Null means the field was cleared; nothing to validate.
        if(null == date){
            return;
        }
        // 获取人员信息
        DynamicObject personDyobj = this.getModel().getDataEntity().getDynamicObject("person");
        // Without a recorded birthday the check is skipped.
        Date birthday = PersonHelper.getPersonBirthDay(personDyobj);
        if(null != birthday && date.before(birthday)){
            // 清空赋值
            setValueWithoutPropertyChanged(fieldKey, null);
            // 出生日期错误提示
            String errorMsg = setBirthdayErrorMsg(fieldKey);
            // The message is built from the label in DATE_MAP plus a suffix, so it is not empty
            // for the five keys that reach here.
            if(!SWCStringUtils.isEmpty(errorMsg)){
                PersonHelper.showNotification(this.getView().getParentView(), this.getView(), errorMsg);
            }
        }
    }

    /**
     * Wrapping setValue in beginInit/endInit keeps the reset from firing propertyChanged, so
     * clearing a field does not run the validators again; updateView then sends the cleared value
     * to the page.
     */
    private void setValueWithoutPropertyChanged(String fieldKey, String value){
        IDataModel model = this.getModel();
        model.beginInit();
        model.setValue(fieldKey, value);
        model.endInit();
        this.getView().updateView(fieldKey);
    }

    private String setBirthdayErrorMsg(String fieldKey){
        // Works on a copy of DATE_MAP; get returns null for a key outside the five, so callers
        // must pass one of them.
        Map<String, SWCI18NParam> errorMap = new HashMap<>(DATE_MAP);
        return errorMap.get(fieldKey).loadKDString()
                + ResManager.loadKDString("不能早于出生日期", "BaseEmpPosEntFieldControlEdit_6", "swc-hsas-formplugin");
    }

    /**
     * Clears job, level and grade before the new filter is applied, so no job from the previous
     * system stays selected. Only job is enabled afterwards; level and grade wait for a job to be
     * picked.
     */
    private void jobScmChange(PropertyChangedArgs e){
        IFormView formView = this.getView();
        IDataModel dataModel = this.getModel();
        // 清空职务、职务级别、职务等级
        dataModel.setValue("job", null);
        dataModel.setValue("joblevel", null);
        dataModel.setValue("jobgrade", null);

        ChangeData jobScmChangeData = e.getChangeSet()[0];
        DynamicObject jobScmDyobj = (DynamicObject) jobScmChangeData.getNewValue();

        if(null != jobScmDyobj){
            formView.setEnable(Boolean.TRUE, new String[]{"job"});
            // 职务按职务体系级联，且只取启用的
            cascadeJob(jobScmDyobj.get("id"));
        } else {
            // Without a job system the whole lower chain is locked.
            formView.setEnable(Boolean.FALSE, new String[]{"job", "joblevel", "jobgrade"});
        }
    }

    /**
     * 劳动关系状态改变
     * @param e
     */
    private void laborRelStatusChange(PropertyChangedArgs e){
        IFormView formView = this.getView();
        SWCPageCache pageCache = new SWCPageCache(formView);
        // 获取当前任职记录的状态
        String status = pageCache.get("status", String.class);
        // 如果是新增状态的任职记录的劳动关系发生变化则设置大类及其级联的员工在职信息的劳动关系类型
        if(null == status || SWCStringUtils.equals(status, "A")){
            Object laborRelStatusObj = e.getChangeSet()[0].getNewValue();
            // 劳动关系调动
            setLaborRelTypeCascade(laborRelStatusObj);
        }
    }

    /**
     * Setting an org only unlocks jobscm and keeps any existing selections. Clearing it locks and
     * empties jobscm, job, level and grade together.
     */
    private void orgChange(PropertyChangedArgs e){

        IFormView formView = this.getView();
        IDataModel dataModel = this.getModel();
        ChangeData orgChangeData = e.getChangeSet()[0];
        DynamicObject orgDyobj = (DynamicObject) orgChangeData.getNewValue();

        if(null != orgDyobj){
            formView.setEnable(Boolean.TRUE, new String[]{"jobscm"});
        } else {
            formView.setEnable(Boolean.FALSE, new String[]{"jobscm", "job", "joblevel", "jobgrade"});
            // 清空任职职务体系、职务、职务级别、职务等级
            dataModel.setValue("jobscm", null);
            dataModel.setValue("job", null);
            dataModel.setValue("joblevel", null);
            dataModel.setValue("jobgrade", null);
        }
    }

    /**
     * Always empties level and grade first. For a new job it reloads the full record from hbss_job
     * by id, and cascadeJobProp reads the high and low bounds from that record.
     */
    private void jobChange(PropertyChangedArgs e){

        IFormView formView = this.getView();
        IDataModel dataModel = this.getModel();

        // 清空职务级别、职务等级
        dataModel.setValue("joblevel", null);
        dataModel.setValue("jobgrade", null);

        ChangeData jobChangeData = e.getChangeSet()[0];
        DynamicObject jobDyobjFromView = (DynamicObject) jobChangeData.getNewValue();
        if(null != jobDyobjFromView){
            formView.setEnable(Boolean.TRUE, new String[]{"joblevel", "jobgrade"});
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hbss_job");
            DynamicObject jobDyobj = serviceHelper.queryOne(jobDyobjFromView.get("id"));
            // 职务级别、职务等级级联范围
            cascadeJobProp(jobDyobj, formView,"joblevel");
            cascadeJobProp(jobDyobj, formView,"jobgrade");
        } else {
            formView.setEnable(Boolean.FALSE, new String[]{"joblevel", "jobgrade"});
        }
    }

    /**
     * 设置大类及其级联的员工在职信息的劳动关系类型
     *
     * @param laborRelStatusObj
     */
    private void setLaborRelTypeCascade(Object laborRelStatusObj){
        if(null != laborRelStatusObj){
            DynamicObject laborRelStatusDyobj = (DynamicObject)laborRelStatusObj;

            // 获取卡片view
            IFormView view = this.getView();
            // 获取父view
            IFormView parentView = view.getParentView();

            // 父view为大类时直接设置劳动关系类型
            if(null != parentView){
                if(SWCStringUtils.equals(parentView.getEntityId(), "hsas_empposinfo")
                    || SWCStringUtils.equals(parentView.getEntityId(), "hsas_empposorgrel")){
                    // 大类劳动关系setValue
                    parentView.getModel().setValue("laborreltype", laborRelStatusDyobj.getString("laborreltype.id"));
                    // Sends the parent's model change to the client within this request.
                    view.sendFormAction(parentView);
                } else {
                    // 其他卡片设置员工在职信息的劳动关系类型
                    setLaborRelTypeWhenAddNewPersonView(view, parentView, laborRelStatusDyobj);
                }
            }
        }
    }

    /**
     * Finds the in-service info card through the pageId that the parent stored under
     * "empposinfoflex". It fills laborreltype only when that card has none, so an existing type is
     * never overwritten. The form action is still sent when nothing changed.
     */
    private void setLaborRelTypeWhenAddNewPersonView(IFormView view, IFormView parentView, DynamicObject laborRelStatusDyobj){
        SWCPageCache pageCache = new SWCPageCache(parentView);
        // 获取人员卡片中在职信息小卡片的父缓存中对应pageId
        String empPosInfoPageId = pageCache.get("empposinfoflex", String.class);
        IFormView empPosInfoEntView = parentView.getView(empPosInfoPageId);

        if(null != empPosInfoEntView){
            Object laborRelTypeObj = empPosInfoEntView.getModel().getValue("laborreltype");
            if(null == laborRelTypeObj){
                empPosInfoEntView.getModel().setValue("laborreltype", laborRelStatusDyobj.getString("laborreltype.id"));
            }
            view.sendFormAction(empPosInfoEntView);
        }
    }

    /**
     * 按职务的最高、最低值级联职务级别或职务等级的可选范围
     *
     * @param jobDyobj
     * @param formView
     * @param jobProp
     */
    private void cascadeJobProp(DynamicObject jobDyobj, IFormView formView, String jobProp){

        String highJobPropId = jobDyobj.getString("high"+jobProp+".id");
        String lowJobPropId = jobDyobj.getString("low"+jobProp+".id");
        Object qFilterObj;
        if(null == highJobPropId && null == lowJobPropId){
            formView.setEnable(Boolean.FALSE, new String[]{jobProp});
            // 无值时,过滤掉所有的值
            QFilter qFilter = new QFilter("1", "=", "2");
            BasedataEdit jobLevel = formView.getControl(jobProp);
            jobLevel.setQFilters(Collections.singletonList(qFilter));
        } else {
            qFilterObj = SWCMServiceUtils.invokeODCService("hjms", "IHJMSService", "getJobPropRangeQFilter", new Object[]{highJobPropId, lowJobPropId, jobProp});
            QFilter qFilter = (QFilter)qFilterObj;
            BasedataEdit jobLevel = formView.getControl(jobProp);
            jobLevel.setQFilters(Collections.singletonList(qFilter));
        }

    }

    /**
     * The job F7 shows only jobs of the given job system whose enable flag is "1"; the list
     * replaces any earlier filter.
     */
    private void cascadeJob(Object jobScmId){
        BasedataEdit basedataEdit = (BasedataEdit)(this.getControl("job"));
        QFilter qFilter = new QFilter("jobscm", "=", jobScmId);
        qFilter.and(new QFilter("enable", "=", "1"));
        basedataEdit.setQFilters(Collections.singletonList(qFilter));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        CheckResult checkResult  = PersonSalaryParamCheckHelper.getCheckResult((String)this.getView().
                getFormShowParameter().getCustomParam("personid"));
        // 校验不通过则修改按钮不可见
        if(!checkResult.isPass()){
            this.getView().setVisible(Boolean.FALSE, new String[]{"advbar_modify", "advbar_modifyafteraudit"});
        }
    }

    /**
     * 选择职务前将职务体系传给列表
     *
     * @param evt
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        if("job".equals(fieldKey)){
            DynamicObject jobScm = (DynamicObject)this.getModel().getValue("jobscm");
            if(null != jobScm){
                ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
                listShowParameter.setCustomParam("selectedRowIds", jobScm.getString("id"));
            }
        }
    }

    /**
     * 保存任职记录前校验调薪参数
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        if("formsave".equals(formOperate.getOperateKey())
                || "edit".equals(formOperate.getOperateKey())
                || "saveafteraudit".equals(formOperate.getOperateKey())
                || "modifyafteraudit".equals(formOperate.getOperateKey())){
            String personId = (String)this.getView().getFormShowParameter().getCustomParam("personid");
            CheckResult checkResult = PersonSalaryParamCheckHelper.getCheckResult(personId);
            // 如果不通过则取消操作并刷新父视图
            if(!checkResult.isPass()){
                this.getView().showTipNotification(checkResult.getMessage());
                args.setCancel(true);
                IFormView formView = this.getView().getParentView();
                // 刷新视图
                formView.invokeOperation("refresh");
                this.getView().sendFormAction(formView);
                return;
            }
        }

        switch (formOperate.getOperateKey()){
            case "saveafteraudit":
            case "formsave":
                setEntrySeq("hsas_empposinfoent");
                break;
                default:
                    break;
        }
    }

    /**
     * 保存任职经历时设置序号
     *
     * @param entityId
     */
    protected void setEntrySeq(String entityId){
        IDataModel dataModel = this.getModel();
        Long pkId = (Long)dataModel.getValue("id");
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityId);

        QFilter qFilter = new QFilter("id", "=", pkId);
        DynamicObject empPosInfoEntDyobj = serviceHelper.queryOne("entryseq",
                new QFilter[]{qFilter});

        if(null != empPosInfoEntDyobj){
            int entrySeqNum = empPosInfoEntDyobj.getInt("entryseq") + 1;
            dataModel.setValue("entryseq", entrySeqNum);
        }
    }

    /**
     * 校验日期不能早于任职开始日期
     * @param e
     * @param fieldKey
     * @param empFieldKey
     */
    protected void validateWithPosStartDate(PropertyChangedArgs e, String fieldKey, String empFieldKey) {
        Date date = (Date) e.getChangeSet()[0].getNewValue();
        if (date != null) {
            DynamicObject empPosInfoDyobj = this.getModel().getDataEntity().getDynamicObject(empFieldKey);
            Date posStartDate;
            if (empPosInfoDyobj == null) {
                SWCPageCache pageCache = new SWCPageCache(this.getView().getParentView());
                posStartDate = (Date)pageCache.get("posstartdate", Date.class);
            } else {
                posStartDate = empPosInfoDyobj.getDate("posstartdate");
            }
            if (posStartDate != null && posStartDate.after(date)) {
                setValueWithoutPropertyChanged(fieldKey, null);
                String errorMsg = setPosStartDateErrorMsg(fieldKey);
                if (!SWCStringUtils.isEmpty(errorMsg)) {
                    PersonHelper.showNotification(this.getView().getParentView(), this.getView(), errorMsg);
                }
            }
        }
    }

    /**
     * 校验入职日期不能晚于转正日期和任职开始日期
     * @param e
     * @param empFieldKey
     */
    protected void validateEntryDate(PropertyChangedArgs e, String empFieldKey) {
        // 获取入职日期
        Date date = (Date)e.getChangeSet()[0].getNewValue();
        if(null == date){
            return;
        }
        // 父view
        IFormView parentFormView = this.getView().getParentView();
        IDataModel dataModel = this.getModel();
        // 获取转正日期
        Date regularDate = (Date)dataModel.getValue("regulardate");

        if (null != regularDate && date.after(regularDate)) {
            // 清空本次赋值
            setValueWithoutPropertyChanged("entrydate", null);

            String errorMsg = ResManager.loadKDString("入职日期不能晚于转正日期", "BaseEmpPosEntFieldControlEdit_7", "swc-hsas-formplugin");
            PersonHelper.showNotification(parentFormView, this.getView(), errorMsg);
        }

        DynamicObject empPosInfoDyobj = dataModel.getDataEntity().getDynamicObject(empFieldKey);
        Date posStartDate;
        if (empPosInfoDyobj == null) {
            SWCPageCache pageCache = new SWCPageCache(parentFormView);
            posStartDate = (Date)pageCache.get("posstartdate", Date.class);
        } else {
            posStartDate = empPosInfoDyobj.getDate("posstartdate");
        }
        if (posStartDate != null && posStartDate.before(date)) {
            setValueWithoutPropertyChanged("entrydate", null);

            String errorMsg = ResManager.loadKDString("入职日期不能晚于任职开始日期", "BaseEmpPosEntFieldControlEdit_8", "swc-hsas-formplugin");
            PersonHelper.showNotification(parentFormView, this.getView(), errorMsg);
        }

    }

    /**
     * Labels exist only for lastworkdate and lastworkday; the suffix says the date cannot be
     * earlier than the position start date.
     */
    private String setPosStartDateErrorMsg(String fieldKey) {
        StringBuilder errorMsg = new StringBuilder();
        HashMap<String, String> errorMap = new HashMap<>();
        errorMap.put("lastworkdate", ResManager.loadKDString("用工最后工作日", "BaseEmpPosEntFieldControlEdit_9", "swc-hsas-formplugin"));
        errorMap.put("lastworkday", ResManager.loadKDString("任职最后工作日", "BaseEmpPosEntFieldControlEdit_10", "swc-hsas-formplugin"));
        errorMsg.append(errorMap.get(fieldKey));
        errorMsg.append(ResManager.loadKDString("不能早于任职开始日期", "BaseEmpPosEntFieldControlEdit_11", "swc-hsas-formplugin"));
        return errorMsg.toString();
    }

}
