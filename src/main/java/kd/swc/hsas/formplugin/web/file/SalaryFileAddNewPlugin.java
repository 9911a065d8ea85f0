/*
 * Backs the form for adding one person's salary file. It limits the F7 pickers by the user's
 * permissions and fills the admin org, business unit and dates from the chosen person's position
 * record. It asks for confirmation before a changed person, org or region wipes dependent fields.
 * On save it validates, then writes a salary file and a pay setting in one transaction and
 * afterwards saves the tax file. The methods share state through page-cache keys such as
 * empposinfoid, AdminOrgId, bsed, bsled and afterconfirm. Setting afterconfirm before closing is
 * what lets beforeClosed skip the unsaved-changes prompt.
 */
package kd.swc.hsas.formplugin.web.file;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;
import kd.swc.hsas.business.salaryfile.SalaryFileDBHelper;
import kd.swc.hsas.business.salaryfile.SalaryTaxFileRelHelper;
import kd.swc.hsas.common.dto.PersonRangeDTO;
import kd.swc.hsas.common.utils.BaseResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 新增个人薪资档案
 */
public class SalaryFileAddNewPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final Log LOG = LogFactory.getLog(SalaryFileAddNewPlugin.class);
    /**
     * Operation key of the main save button; it is handled in both beforeDoOperation and
     * afterDoOperation.
     */
    private static final String SAVE_SALARY_FILE = "savesalaryfile";
    /**
     * Confirm callback id for the "clear entered data after changing the person" prompt raised in
     * personPropertyChanged.
     */
    private static final String CALLBACKID_MYMESSAGE = "callbackid";
    /**
     * Page-cache key that holds the newly chosen person id while that confirm prompt is open; it
     * is also passed to the person F7 as a custom parameter.
     */
    private static final String PERSON_ID = "personid";
    /**
     * Value written to datasource on every pay-setting entry that setPaySettingBills generates.
     */
    private static final String AUTOMATICALLY = "1";
    /**
     * Rule paytype value that sends setPaySettingBills down the bank-card branch; any other
     * paytype takes the salary-item-only branch.
     */
    private static final String PAY_TYPE_BY_BANK = "1";
    /**
     * Currency-source code for which getCurrencyInfo takes the pay subject's currency.
     */
    private static final String CHECK_CURRENCY = "0";
    /**
     * Currency-source code for which the card's own currency is used; setPaySettingBills rejects
     * the rule when the matched card has no currency.
     */
    private static final String ACCOUNT_CURRENCY="2";
    /**
     * Currency-source code for which getCurrencyInfo takes the currency fixed on the rule itself.
     */
    private static final String DESIGNATED_CURRENCY="1";
    private static final String FIELD_PAYROLLREGION = "payrollregion";
    /**
     * Confirm callback ids used by checkConfirmPage and dispatched in confirmCallBack; they tell
     * confirmAfterModify whether to restore the region or the org on Cancel.
     */
    private static final String CALLBACK_REGION="callbackRegion";
    private static final String CALLBACK_ORG="callbackOrg";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        OrgEdit orgEdit = this.getControl("org");
        orgEdit.addBeforeF7SelectListener(this);
        BasedataEdit payrollGroup = (BasedataEdit) getView().getControl("payrollgroup");
        payrollGroup.addBeforeF7SelectListener(this);
        BasedataEdit person = (BasedataEdit) getView().getControl("person");
        person.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        // Dispatches on the field being looked up. Every permission lookup passes the same entity
        // and permission item, so all pickers are narrowed by one permission.
        String fieldKey = arg.getProperty().getName();
        String permEntity = "hsas_salaryfile";
        String permItemId = "47156aff000000ac";
        switch (fieldKey) {
            // 薪资业务单元
            case "org":
                // Users with permission on all orgs get the unfiltered picker; everyone else gets
                // their permitted org list passed to the picker as the "range" custom parameter.
                HasPermOrgResult permOrgResult = SWCPermissionServiceHelper.getPermOrgs("/UHMBBGZQ65X", permEntity, permItemId);
                if (!permOrgResult.hasAllOrgPerm()) {
                    arg.getFormShowParameter().setCustomParam("range", permOrgResult.getHasPermOrgs());
                }
                break;
            // 薪资核算组
            case "payrollgroup":
                openPayrollGroup(arg);
                break;
            // 发薪管理组织
            case "adminorg":
                // Super users see every admin org; for others the list is filtered to the ids the
                // permission service returns.
                Set<Long> adminOrgIds = SWCPermissionServiceHelper.getAdminOrgSetByPermItem("/UHMBBGZQ65X", permEntity, permItemId, Boolean.TRUE);
                if (!SWCPermissionServiceHelper.isSuperUser()) {
                    ListShowParameter param = (ListShowParameter) arg.getFormShowParameter();
                    QFilter filter = new QFilter("id", "in", adminOrgIds);
                    param.getListFilterParameter().setFilter(filter);
                }
                break;
            // 人员组别
            case "empgroup":
                // Same rule as for admin org: only non-super users are restricted, here to the
                // permitted employee groups.
                Set<Long> empgrpIds = SWCPermissionServiceHelper.getEmpgrpSetByPermItem("/UHMBBGZQ65X", permEntity, permItemId);
                if (!SWCPermissionServiceHelper.isSuperUser()) {
                    ListShowParameter param = (ListShowParameter) arg.getFormShowParameter();
                    QFilter filter = new QFilter("id", "in", empgrpIds);
                    param.getListFilterParameter().setFilter(filter);
                }
                break;
            case "person":
                BasedataEdit person = (BasedataEdit) arg.getSource();
                // Only a click on the F7 button opens the custom tree picker; any other lookup on
                // the person field goes ahead unchanged.
                if (person.isF7Click()) {
                    openPersonTreeF7(arg);
                }
                break;
            default:break;
        }
    }

    private void openPersonTreeF7(BeforeF7SelectEvent arg) {
        // Cancels the standard list and reuses its show parameter to open a different picker. The
        // result comes back through closedCallBack under the "empPerson" action id.
        arg.setCancel(true);
        ListShowParameter param = (ListShowParameter) arg.getFormShowParameter();
        param.setCustomParam("emptype", getView().getFormShowParameter().getCustomParam("emptype"));

        Boolean treeFilterTag = (Boolean) getView().getFormShowParameter().getCustomParam("treefiltertag");
        // treefiltertag and the current person id are forwarded only when the caller supplied
        // treefiltertag; emptype is always forwarded, even when it is null.
        if (null != treeFilterTag) {
            param.setCustomParam("treefiltertag", getView().getFormShowParameter().getCustomParam("treefiltertag"));
            param.setCustomParam(PERSON_ID,getModel().getDataEntity().getLong("person.id"));
        }
        param.setBillFormId("hsas_salaryfilef7new");
        param.setFormId("hsas_addfilepersonempf7");

        param.setCloseCallBack(new CloseCallBack(this, "empPerson"));
        getView().showForm(param);
    }

    private void openPayrollGroup(BeforeF7SelectEvent arg) {
        // 选择了薪资业务单元后才能选择“薪资核算组”
        long orgId = getModel().getDataEntity().getLong("org.id");
        if (orgId == 0) {
            getView().showErrorNotification(ResManager.loadKDString("请选择薪资业务单元后再选择“薪资核算组”。", "SalaryFileAddNewPlugin_7","swc-hsas-formplugin", new Object[0]));
            arg.setCancel(true);
            return;
        }

        // 发薪管理属地参照组不能为空
        long countryId = getModel().getDataEntity().getLong("payrollregion.id");
        if (0 == countryId) {
            getView().showErrorNotification(ResManager.loadKDString("请选择发薪管理属地后再选择“薪资核算组”。", "SalaryFileAddNewPlugin_6","swc-hsas-formplugin", new Object[0]));
            arg.setCancel(true);
            return;
        }

        // 根据国家地区、薪资业务单元过滤 薪资核算组
        QFilter countryFilter = new QFilter("country.id", "=", countryId);
        QFilter bizOrgFilter = new QFilter("org.id", "=", orgId);

        ListShowParameter param = (ListShowParameter) arg.getFormShowParameter();
        param.getListFilterParameter().getQFilters().add(countryFilter);
        param.getListFilterParameter().getQFilters().add(bizOrgFilter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        // Only the "empPerson" action from openPersonTreeF7 is handled; other close callbacks are
        // ignored.
        switch (actionId) {
            case "empPerson":
                Object returnData = closedCallBackEvent.getReturnData();
                if (returnData instanceof ListSelectedRowCollection) {
                    // Only the first selected row is used; its primary key is a position-record
                    // id, not a person id.
                    ListSelectedRow listSelectedRow = ((ListSelectedRowCollection) returnData).get(0);
                    // 任职经历id
                    Long empId = (Long) listSelectedRow.getPrimaryKeyValue();
                    SWCPageCache pageCache = new SWCPageCache(this.getView());
                    // The position id must be cached before person is set below. Setting person
                    // fires propertyChanged, and setAdminOrgAndOrgAccordingPersonEmpPosInfo
                    // prefers this cached id over the person's default position.
                    pageCache.put("empposinfoid", empId);
                    SWCDataServiceHelper empHelper = new SWCDataServiceHelper("hsas_empposinfo");
                    QFilter empFilter = new QFilter("id", "=", empId);
                    DynamicObject empObj = empHelper.queryOne("person.id", new QFilter[]{empFilter});
                    getModel().setValue("person", empObj.getLong("person.id"));
                }
                break;
            default:break;
        }
    }

    @Override
    public void beforeBindData(final EventObject e) {
        // 先行设置是否代发银行卡
        this.getView().setEnable(false, new String[]{"isescrowstaff"});
        
        String empType = (String) this.getView().getFormShowParameter().getCustomParam("emptype");
        if (empType != null) {
            // The caller may preset emptype; "A" selects primary positions in setEmp and enables
            // the primary-file uniqueness check at save.
            getModel().setValue("emptype", empType);
        }
        Long empId = (Long) this.getView().getFormShowParameter().getCustomParam("empid");
        if (empId != null) {
            // A position id passed by the caller is cached under the same key the person F7 uses,
            // so later org derivation and the saved record both link to that position.
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            // 任职经历id
            pageCache.put("empposinfoid", empId);
        }

        // 控制是否显示个税档案
        SalaryTaxFileRelHelper.showOrHideTaxFile(this.getView());

        // Clears the changed flag so the values set during binding do not trigger the
        // unsaved-changes prompt in beforeClosed.
        getModel().setDataChanged(false);
    }

    public void createNewData(BizDataEventArgs e) {
        // A non-null, non-zero salaryFileId means the form opens on an existing file. Null or 0
        // leaves the platform's default new data in place.
        Long salaryFileId = (Long) this.getView().getFormShowParameter().getCustomParam("salaryFileId");
        if (salaryFileId != null && !Long.valueOf(0L).equals(salaryFileId)) {
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
            DynamicObject salaryFile = serviceHelper.loadSingle(salaryFileId);

            // The stored salary file is copied into an empty add-form object; department is filled
            // with the position admin org's name, and the original id is kept.
            DynamicObject salaryFileAdd = serviceHelper.generateEmptyDynamicObject("hsas_addsalaryfile");
            HRDynamicObjectUtils.copy(salaryFile, salaryFileAdd);
            salaryFileAdd.set("department", salaryFile.get("empposinfo.adminorg.name"));
            salaryFileAdd.set("id", salaryFile.get("id"));

            e.setDataEntity(salaryFileAdd);
        }
    }

    /**
     * 从员工任职经历传参
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        // When the caller passes person ids, only the first one is applied. The employee-group
        // picker is then limited to the groups returned for the "hsas" app, whether or not a
        // person was passed.
        List<String> personIds = (List<String>) view.getFormShowParameter().getCustomParam("personids");
        if (null != personIds && !personIds.isEmpty()) {
            String personId = personIds.get(0);
            if (null != personId) {
                String empType = (String) view.getFormShowParameter().getCustomParam("emptype");
                setEmp(personId, empType);
            }
        }
        List<Long> empgoupIds=SWCPermissionServiceHelper.getEmpgroupByAppNumber("hsas");
        QFilter qFilter=new QFilter("id","in",empgoupIds);
        BasedataEdit empgoupEdit =this.getControl("empgroup");
        empgoupEdit.setQFilters(Collections.singletonList(qFilter));
    }

    // 员工任职经历传参
    private void setEmp(final String personId, String empType){
        // Prefills person, admin org, business unit and dates from one position record of the
        // given person. Which records qualify depends on empType: "A" matches isprimary 1, any
        // other value matches isprimary 0.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_empposinfo");
        QFilter qIdFilter = new QFilter("person", "=", personId);
        // Set without firing propertyChanged, so personPropertyChanged neither prompts nor derives
        // orgs a second time.
        setValueWithoutPropertyChanged("person", personId);
        QFilter qEmpTypeFilter = null;
        if ("A".equals(empType)) {
            qEmpTypeFilter = new QFilter("isprimary", "=", 1);
        } else {
            qEmpTypeFilter = new QFilter("isprimary", "=", 0);
        }
        DynamicObject[] empDyobjs = serviceHelper.query("adminorg,posstartdate,posenddate", new QFilter[]{qIdFilter.and(qEmpTypeFilter)});

        // posstartdate降序排列
        empDyobjs=Arrays.stream(empDyobjs)
                .sorted(Comparator.comparing((DynamicObject obj)->
                        obj.getDate("posstartdate")).reversed()).toArray(DynamicObject[]::new);

        // After the descending sort, index 0 is the record with the latest start date. When no
        // record matches, only person is set.
        if (! SWCArrayUtils.isEmpty(empDyobjs)) {
            DynamicObject empDyobj = empDyobjs[0];
            setSalaryFileOrgBasedPersonAndAdminOrg(
                    empDyobj.getLong("adminorg.id"),
                    Long.parseLong(personId),
                    empDyobj.getString("adminorg.name")
            );
            // The raw start and end dates go both into the fields and into the cache;
            // validateBredBrled later checks the file's dates against the cached pair.
            setValueWithoutPropertyChanged("bsed", empDyobj.getDate("posstartdate"));
            setValueWithoutPropertyChanged("bsled", empDyobj.getDate("posenddate"));
            // 主任职经历 生效日期和截止日期 存到pagecache

            SWCPageCache pageCache = new SWCPageCache(getView());
            pageCache.put("bsed", empDyobj.getDate("posstartdate"));
            pageCache.put("bsled", empDyobj.getDate("posenddate"));
        }

        // 设置过后，清空数据，避免影响数据加载
        this.getView().getFormShowParameter().getCustomParams().remove("personids");
        // The removal of personids is written back to the cached show parameter, so
        // afterCreateNewData does not prefill again when the page reloads.
        this.getView().cacheFormShowParameter();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // Only the first entry of the change set is read, so each event is handled as a
        // single-field change.
        final ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();

        // The tax-file helper is told of every change before and after the field-specific
        // handling; the after-call receives the field key.
        SalaryTaxFileRelHelper.showFieldTips(getView(), e.getProperty(), newValue);

        switch (fieldKey) {
            // 薪资核算组
            case "payrollgroup":
                // Choosing a payroll group copies its pay subject. Clearing the group clears the
                // pay subject too.
                if (null != newValue) {
                    DynamicObject payrollGroupDyobj = (DynamicObject) newValue;
                    // 支付主体
                    getModel().setValue("paysubject", payrollGroupDyobj.get("paysubject.id"));
                } else {
                    // 清空支付主体
                    getModel().setValue("paysubject", null);
                }
                break;
            // 计薪人员
            case "person":
                personPropertyChanged(newValue, oldValue);
                break;
            // 发薪管理组织
            case "adminorg":
                DynamicObject personDyobj = (DynamicObject) getModel().getValue("person");
                // Acts only when a person is set and the admin org is replaced rather than filled
                // for the first time. The first fill by setSalaryFileOrgBasedPersonAndAdminOrg has
                // a null old value, so it never changes the escrow flag.
                if (null != newValue && null != personDyobj) {
                    if (null != oldValue) {
                        setIsEscrowStaff(newValue);
                    }
                }
                break;
            case "org":
                // Changing the business unit or the payroll region may ask to clear the payroll
                // group and pay subject; the flag tells confirmAfterModify which field to restore
                // on Cancel.
                checkConfirmPage(oldValue, true);
                break;
            // 是否代发银行卡
            case "isescrowstaff":
                setAdminOrg(newValue, oldValue);
                break;
            case FIELD_PAYROLLREGION:
                checkConfirmPage(oldValue, false);
                break;
            default:
                break;
        }

        SalaryTaxFileRelHelper.propertyOfSalaryChanged(this.getView(), fieldKey, newValue);
    }

    /*
     * 检查是否出提示框
     * oldValue 原始值
     * isOrg true-薪资业务单元 false-发薪管理属地
     * */
    private void checkConfirmPage(Object oldValue, boolean isOrg){
        // No prompt when no payroll group is set or the field was empty before, since then nothing
        // depends on the old value.
        Object payrollgroup = getModel().getDataEntity().get("payrollgroup");
        // 未选择薪资核算组时不提示
        if (null == payrollgroup) {
            return;
        }
        if (null == oldValue) {
            return;
        }
        // The old reference's id travels as the confirm's custom value so it can be written back
        // on Cancel. For example, an old region with id 1001 yields "1001", which
        // confirmAfterModify sets back into payrollregion.
        DynamicObject payrollregion = (DynamicObject)oldValue;
        Object regionId = payrollregion.get("id");
        String customValue = "";
        if (regionId != null){
            customValue = String.valueOf(regionId);
        }
        String tips = ResManager.loadKDString("切换后将清空“薪资核算组”“支付主体”，请确定是否切换。", "SalaryFileAddNewPlugin_5","swc-hsas-formplugin", new Object[0]);
        if (isOrg){
            getView().showConfirm(tips, "", MessageBoxOptions.OKCancel, null,
                    new ConfirmCallBackListener(CALLBACK_ORG),
                    null, customValue);
        } else {
            getView().showConfirm(tips, "", MessageBoxOptions.OKCancel, null,
                    new ConfirmCallBackListener(CALLBACK_REGION),
                    null, customValue);
        }
    }

    private void setIsEscrowStaff(Object newValue) {
        // Setting isescrowstaff to TRUE below fires propertyChanged into setAdminOrg; that method
        // acts only on a TRUE to FALSE change, so it leaves the new admin org alone.
        SWCPageCache pageCache = new SWCPageCache(getView());
        Long id = pageCache.get("AdminOrgId", Long.class);
        // The admin org id is cached only in setSalaryFileOrgBasedPersonAndAdminOrg. When one is
        // cached, choosing any other admin org forces isescrowstaff on and unlocks it.
        if (id != null && ((DynamicObject) newValue).getLong("id") != id) {
            getModel().setValue("isescrowstaff", Boolean.TRUE);
            getView().setEnable(Boolean.TRUE, new String[]{"isescrowstaff"});
        }
    }

    private void setAdminOrg(Object newValue, Object oldValue) {
        // Acts only when the escrow flag is switched from TRUE to FALSE. It puts back the admin
        // org cached by setSalaryFileOrgBasedPersonAndAdminOrg and locks the checkbox again.
        if (oldValue != null && newValue.equals(Boolean.FALSE) && oldValue.equals(Boolean.TRUE)) {
            SWCPageCache pageCache = new SWCPageCache(getView());
            long id = pageCache.get("AdminOrgId", Long.class);
            // This fires the adminorg handler, which calls setIsEscrowStaff. The new id now equals
            // the cached one, so the flag is not switched back on.
            getModel().setValue("adminorg", id);
            getView().setEnable(Boolean.FALSE, new String[]{"isescrowstaff"});
        }
    }

    private void personPropertyChanged(Object newValue, Object oldValue) {
        // Replacing one person with another asks whether to clear the form. The new id and the
        // tax-file checkbox are stashed in the cache first, because confirmCallBack refreshes the
        // page and reapplies them.
        if (oldValue != null && null != newValue) {
            SWCPageCache pageCache = new SWCPageCache(getView());
            pageCache.put(PERSON_ID, ((DynamicObject) newValue).getString("id"));
            pageCache.put("addTaxFileCheckbox", this.getModel().getDataEntity().getString("addtaxfilecheckbox"));
            getView().showConfirm(ResManager.loadKDString("您已修改计薪人员，已经录入的信息是否清空？", "SalaryFileAddNewPlugin_0","swc-hsas-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(CALLBACKID_MYMESSAGE, this));
        } else {
            IDataModel dataModel = getModel();
            // A first pick derives admin org and business unit from the person; clearing the
            // person empties both.
            if (newValue instanceof DynamicObject) {
                setAdminOrgAndOrgAccordingPersonEmpPosInfo(((DynamicObject) newValue).getLong("id"));
            } else {
                dataModel.setValue("adminorg", null);
                dataModel.setValue("org", null);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        switch (messageBoxClosedEvent.getCallBackId()) {
            case CALLBACKID_MYMESSAGE:
                // Yes refreshes the form and then sets person and the tax-file checkbox again from
                // the cache. No keeps the new person and leaves all other entered values as they
                // are.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    this.getView().invokeOperation("refresh");
                    SWCPageCache pageCache = new SWCPageCache(this.getView());
                    this.getModel().setValue("person", pageCache.get(PERSON_ID, String.class));
                    this.getModel().setValue("addtaxfilecheckbox", pageCache.get("addTaxFileCheckbox", Boolean.class));
                }
                break;
            case "continue_close":
                // Yes sets afterconfirm before invoking close, so beforeClosed consumes the flag
                // and closes without prompting again.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    SWCPageCache pageCache = new SWCPageCache(this.getView());
                    pageCache.put("afterconfirm", Boolean.TRUE);
                    this.getView().invokeOperation("close");
                }
                break;
            case CALLBACK_REGION:
                confirmAfterModify(messageBoxClosedEvent, false);
                break;
            case CALLBACK_ORG:
                confirmAfterModify(messageBoxClosedEvent, true);
                break;
            case "VALUE_NOT_SAME_TIPS":
                messageBoxClosedEvent.getCustomVaule();
                break;
            default:break;
        }
    }

    private void confirmAfterModify(MessageBoxClosedEvent event, boolean isOrg){
        // On Cancel the old org or region is written back between beginInit and endInit. No
        // propertyChanged fires, so no second prompt appears, and both controls are redrawn by
        // hand.
        if (MessageBoxResult.Cancel.equals(event.getResult())){
            String customVaule = event.getCustomVaule();
            IDataModel model = getModel();
            model.beginInit();
            if (isOrg){
                model.setValue("org",customVaule);
            }else {
                model.setValue("payrollregion",customVaule);
            }
            model.endInit();
            this.getView().updateView("org");
            this.getView().updateView("payrollregion");
        }else {
            // On confirm, payroll group and pay subject are cleared directly on the data entity,
            // which also fires no change events; the two controls are refreshed so the empty
            // values show.
            getModel().getDataEntity().set("payrollgroup", null);
            getModel().getDataEntity().set("paysubject", null);
            getView().updateView("payrollgroup");
            getView().updateView("paysubject");
        }
    }

    /**
     * 根据计薪人员或者任职经历信息设置发薪组织，薪资业务单元等信息
     */
    private void setAdminOrgAndOrgAccordingPersonEmpPosInfo(Long personId) {
        SWCPageCache pageCache = new SWCPageCache(getView());
        // A cached position id (from the person F7 or the caller's empid) wins over the person's
        // default position. The method returns without changes when neither id exists or the
        // queried record is missing.
        Long empposinfoId = pageCache.get("empposinfoid", Long.class);
        if(empposinfoId == null && personId == null){
            return;
        }

        long orgId;
        String orgName;

        SWCDataServiceHelper empServiceHelper = new SWCDataServiceHelper("hsas_empposinfo");
        if(null != empposinfoId){
            QFilter qFilter = new QFilter("id", "=", empposinfoId);
            DynamicObject empDyobj = empServiceHelper.queryOne("adminorg,posstartdate,posenddate", new QFilter[]{qFilter});
            if (null == empDyobj) {
                return;
            }
            // The dates are set silently, so the tax-file helper is notified of bsed explicitly
            // here.
            setValueWithoutPropertyChanged("bsed", empDyobj.getDate("posstartdate"));
            setValueWithoutPropertyChanged("bsled", empDyobj.getDate("posenddate"));
            SalaryTaxFileRelHelper.propertyOfSalaryChanged(getView(), "bsed", empDyobj.getDate("posstartdate"));
            // 主任职经历 生效日期和截止日期 存到pagecache
            pageCache.put("bsed", empDyobj.getDate("posstartdate"));

            // The end date is cached one day later than stored; this branch is the only one that
            // shifts it. For a position ending on day D, validateBredBrled then accepts a file end
            // date up to D plus one day and rejects D plus two.
            Date date = empDyobj.getDate("posenddate");
            if (date != null ) {
                date = Date.from(date.toInstant().plus(1, ChronoUnit.DAYS));
            }
            pageCache.put("bsled", date);

            orgId = empDyobj.getLong("adminorg.id");
            orgName = empDyobj.getString("adminorg.name");
        }else {
            // Without a cached position, the admin org comes from the position the person record
            // references.
            SWCDataServiceHelper personServiceHelper = new SWCDataServiceHelper("hsas_person");
            QFilter qFilter = new QFilter("id", "=", personId);
            DynamicObject personDyobj = personServiceHelper.queryOne("empposinfo", new QFilter[]{qFilter});
            if (null == personDyobj) {
                return;
            }
            orgId = personDyobj.getLong("empposinfo.adminorg.id");
            orgName = personDyobj.getString("empposinfo.adminorg.name");
        }
        setSalaryFileOrgBasedPersonAndAdminOrg(orgId, personId, orgName);
    }

    /**
     * 设置屏蔽字段属性变化事件
     */
    private void setValueWithoutPropertyChanged(String fieldKey, Object value) {
        // beginInit/endInit set the value without raising propertyChanged. updateView is then
        // needed so the control shows the value written in init mode.
        getModel().beginInit();
        getModel().setValue(fieldKey, value);
        getModel().endInit();
        this.getView().updateView(fieldKey);
    }

    /**
     * 根据计薪人员和管理组织设置档案的管理组织和薪资业务单元
     */
    private void setSalaryFileOrgBasedPersonAndAdminOrg(Long adminOrgId, Long personId, String adminOrgName) {
        // Does nothing for a null admin org id. The cached AdminOrgId is the reference that
        // setIsEscrowStaff and setAdminOrg compare against and restore.
        if (null != adminOrgId) {
            SWCPageCache pageCache = new SWCPageCache(getView());
            // 记响应主管理组织
            pageCache.put("AdminOrgId", adminOrgId);

            // This setValue fires the adminorg handler, but with an empty old value that handler
            // makes no change. Setting org further down fires checkConfirmPage, which prompts only
            // when a payroll group is already set.
            getModel().setValue("adminorg", adminOrgId);
            getModel().setValue("department", adminOrgName);

            // 调用发薪策略，获取薪资业务单元
            Map<String, Object> buData = (Map<String, Object>) SWCMServiceUtils.invokeHRMPService(
                    "hbss",
                    "IHBSSService",
                    "getHrbuFromManageEmpStrategy",
                    new Object[]{adminOrgId, personId, SWCConstants.PAY_ROLL_MANAGEMENT, 0L});

            // The business unit returned by the pay strategy service under "hrbu" is applied only
            // when the user may use it; otherwise org keeps its current value.
            if (null != buData && isHasOrgPermission(buData.get("hrbu"))) {
                getModel().setValue("org", buData.get("hrbu"));
            }
        }
    }

    /**
     * 权限控制代码，检测薪资业务单元有没有在对应的权限范围内
     */
    private boolean isHasOrgPermission(final Object hrBuObj) {
        // Users with permission on all orgs always pass. Otherwise the id must be both in the
        // user's permitted orgs and in the app's enabled org structure.
        PermissionServiceImpl permissionService = new PermissionServiceImpl();
        String userId = RequestContext.getOrCreate().getUserId();
        HasPermOrgResult permOrgResult = permissionService.getUserHasPermOrgs(Long.parseLong(userId));
        if (permOrgResult.hasAllOrgPerm()) {
            return true;
        } else {
            List<Long> orgPerms = permOrgResult.getHasPermOrgs();
            Set<Long> hrOrgIds = this.getEnableBosOrgStructureByAppNumber();
            // 薪资业务单元可能为数据包、长整型或字符串
            if (hrBuObj instanceof DynamicObject) {
                long orgId = ((DynamicObject) hrBuObj).getLong("id");
                return orgPerms.contains(orgId) && hrOrgIds.contains(orgId);
            } else if (hrBuObj instanceof Long) {
                return orgPerms.contains(hrBuObj) && hrOrgIds.contains(hrBuObj);
            }else if (hrBuObj instanceof String) {
                return orgPerms.contains(Long.parseLong((String)hrBuObj)) && hrOrgIds.contains(Long.parseLong((String)hrBuObj));
            }
        }
        return true;
    }

    private Set<Long> getEnableBosOrgStructureByAppNumber() {
        // Collects the org ids of the enabled org structure for the form's app id. A null service
        // result gives an empty set, which makes isHasOrgPermission return false for users without
        // all-org permission.
        Set<Long> orgIds = Sets.newHashSetWithExpectedSize(16);
        String appId = getView().getFormShowParameter().getAppId();
        DynamicObject[] orgDyObjs = (DynamicObject[]) SWCMServiceUtils.invokeHRMPService(
                "hbss",
                "IHBSSService",
                "getEnableBosOrgStructureByAppNumber",
                new Object[]{appId});

        if (orgDyObjs != null) {
            for (DynamicObject orgDyObj : orgDyObjs) {
                orgIds.add(orgDyObj.getLong("org.id"));
            }
        }
        return orgIds;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        switch (operate.getOperateKey()) {
            // The standard check stops the save at once. A duplicate found by
            // validatePartTimeCombineField only marks the save cancelled, so the date check still
            // runs and may show its own message.
            case SAVE_SALARY_FILE:
                if (!SalaryTaxFileRelHelper.standardValidate(this.getView())) {
                    args.setCancel(true);
                    return;
                }
                if (validatePartTimeCombineField()) {
                    args.setCancel(true);
                }
                try {
                    this.validateBredBrled(args);
                } catch (ParseException e) {
                    LOG.error(e);
                }
                if (!args.isCancel()) {
                    // The tax file is saved in this mode only if nothing above cancelled the save.
                    // Its failure cancels the save and shows its message when one is given.
                    BaseResult<DynamicObject> result = SalaryTaxFileRelHelper.saveTaxFile(this.getView(), 0L, 1, false);
                    if (!result.isSuccess()) {
                        if (SWCStringUtils.isNotEmpty(result.getMessage())) {
                            this.getView().showErrorNotification(result.getMessage());
                        }
                        args.setCancel(true);
                    }
                }
                break;
            case "savetaxfile":
                // The tax-file-only save is checked with the standard validation alone.
                if (!SalaryTaxFileRelHelper.standardValidate(this.getView())) {
                    args.setCancel(true);
                    return;
                }
                break;
            default:break;
        }
    }

    /**
     * 校验计薪人员、薪资业务单元、薪资核算组、发薪管理属地组合的唯一性
     */
    private boolean validatePartTimeCombineField() {

        // All four references must be filled before this runs. A return of true means a duplicate
        // was found and its message has already been shown.
        String personId = getModel().getDataEntity().getDynamicObject("person").getString("id");
        String orgId = getModel().getDataEntity().getDynamicObject("org").getString("id");
        String payRollGroupId = getModel().getDataEntity().getDynamicObject("payrollgroup").getString("id");
        String payRollRegionId = getModel().getDataEntity().getDynamicObject(FIELD_PAYROLLREGION).getString("id");
        String empType = getModel().getDataEntity().getString("emptype");

        LOG.info("salaryfile log============================================================personid:" + personId + "===========orgId:" + orgId + "=============payRollGroupId:"
                + payRollGroupId + "============payRollRegionId:" + payRollRegionId);

        // 一个薪资范围人员只能关联一个主薪资档案,主薪资档案：在同一个发薪管理属地、同一个薪资业务单元、同一个薪资核算组下唯一
        // 校验提示语：已存在相同“计薪人员”、“薪资核算组”、“薪资业务单元”、“发薪管理属地”的主任职档案，不能重复新增。
        if ("A".equals(getModel().getDataEntity().getString("emptype")) && SalaryFileDBHelper.getInstance().uniqueFieldValidation(personId, orgId,
                payRollGroupId, payRollRegionId, empType)) {
             this.getView().showErrorNotification(ResManager.loadKDString(
                             "已存在相同“计薪人员”、“薪资核算组”、“薪资业务单元”、“发薪管理属地”的主任职档案，不能重复新增。",
                             "SalaryFileTaxAddNewPlugin_25", "swc-hsas-formplugin", new Object[0]));
            return true;
        }

        // 系统中，已经存在相同“发薪管理属地”、“薪资业务单元”、“薪资核算组”的本人兼职档案，不能重复新建
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        String empId = pageCache.get("empposinfoid", String.class);
        if (SalaryFileDBHelper.getInstance().uniqueFieldValidation(personId, orgId, payRollGroupId, payRollRegionId, empType, empId)) {
             this.getView().showErrorNotification(ResManager.loadKDString("已用该计薪人员兼职创建相同 “薪资核算组”、“薪资业务单元”、“发薪管理属地”的兼职档案，不能重复新增。",
                             "SalaryFileTaxAddNewPlugin_26", "swc-hsas-formplugin", new Object[0]));
            return true;
        }

        return false;
    }

    /**
     * 校验生效日期,截止日期是否在任职经历的日期范围内
     * @param args
     * @throws ParseException
     */
    private void validateBredBrled(BeforeDoOperationEventArgs args) throws ParseException {
        // Field dates come from the form, and position dates from the cache filled by setEmp or
        // setAdminOrgAndOrgAccordingPersonEmpPosInfo.
        Date bsed = getModel().getDataEntity().getDate("bsed");
        Date bsled = getModel().getDataEntity().getDate("bsled");
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        Date posstartdate = pageCache.get("bsed", Date.class);
        Date posenddate = pageCache.get("bsled", Date.class);

        // A missing end date on either side stands for "open-ended" and is replaced by the
        // far-future date 2199-12-31, so an open file end passes only against an open position
        // end.
        if(null == bsled){
            bsled = SWCDateTimeUtils.parseDate("2199-12-31");
        }
        if(null == posenddate){
            posenddate = SWCDateTimeUtils.parseDate("2199-12-31");
        }
        // Fails when the position starts after the file starts (checked only when both dates are
        // known) or when the position ends before the file ends.
        if ((null != posstartdate && null != bsed && posstartdate.after(bsed)) || posenddate.before(bsled)) {
            args.setCancel(true);
            // 根据用户的语言习惯获取日期格式
            DateFormat df1 = DateFormat.getDateInstance();
            this.getView().showErrorNotification(String.format(
                    ResManager.loadKDString("档案生效时间段“%s 至 %s”不允许超出所选中的任职日期范围“%s 至 %s”，请重新选择。",
                            "SalaryFileTaxAddNewPlugin_29", "swc-hsas-formplugin", new Object[0]),
                    df1.format(bsed).replace('-', '/'),
                    df1.format(bsled).replace('-', '/'),
                    df1.format(posstartdate).replace('-', '/'),
                    df1.format(posenddate).replace('-', '/')));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        switch (args.getOperateKey()) {
            case SAVE_SALARY_FILE:
                OperationResult operationResult = args.getOperationResult();
                if (operationResult.isSuccess()) {
                    // 生成新的个人发薪档案id
                    Long salaryFileId = ORM.create().genLongId("hsas_salaryfile");
                    // 生成新的发薪档案参数主键id
                    Long paySettingId = ORM.create().genLongId("hsas_paysetting");
                    // 事务创建新的个人发薪档案
                    boolean isSuccess = addNewSalaryFile(salaryFileId, paySettingId);
                    if (isSuccess) {
                        // 传递值到父界面
                        this.getView().returnDataToParent(salaryFileId);
                        SWCPageCache pageCache = new SWCPageCache(this.getView());
                        pageCache.put("afterconfirm", Boolean.TRUE);
                        this.getView().close();
                    }
                }
                break;
            case "savetaxfile":
                // The file id comes from the show parameter; when that is null or 0 it falls back
                // to the plain page cache, and without either the tax file is not saved.
                Long salaryFileId = (Long)this.getView().getFormShowParameter().getCustomParam("salaryFileId");
                if(salaryFileId == null || Long.valueOf(0L).equals(salaryFileId)){
                    String salaryFileIdStr = this.getView().getPageCache().get("salaryFileId");
                    if(salaryFileIdStr == null){
                        this.getView().showErrorNotification(ResManager.loadKDString(
                                "个人发薪档案信息没有找到。",
                                "SalaryFileTaxAddNewPlugin_11", "swc-hsas-formplugin", new Object[0]));
                        return;
                    }
                    salaryFileId = Long.valueOf(salaryFileIdStr);
                }

                BaseResult<DynamicObject> result = SalaryTaxFileRelHelper.saveTaxFile(this.getView(), salaryFileId, 3, true);
                if(result.isSuccess()){
                    // 传递值到父界面
                    this.getView().returnDataToParent(result.getData().get("taxfile"));
                    this.getView().getPageCache().put("afterconfirm", "true");
                    this.getView().close();
                }
                break;
            default:break;
        }
    }

    private boolean addNewSalaryFile(Long salaryFileId, Long paySettingId) {
        // TX.required wraps both saves in one transaction. Any exception or failed result marks it
        // for rollback and shows the collected result, and the handle is closed in finally on
        // every path.
        TXHandle txHandle = TX.required();
        OperationResult validateOperationResult = new OperationResult();
        validateOperationResult.setSuccess(true);
        validateOperationResult.setBillCount(1);
        try {
            DynamicObject dyobj = this.getModel().getDataEntity();
            if (validateOperationResult.isSuccess()) {
                addNewSalaryFile(dyobj, salaryFileId, validateOperationResult);
                addNewPaySalarySetting(dyobj, paySettingId, salaryFileId, validateOperationResult);
            }
        } catch (Exception e) {
            txHandle.markRollback();
            validateOperationResult.setSuccess(false);
            validateOperationResult.setMessage(e.getMessage());
            LOG.error(e);
        } finally {
            if (!validateOperationResult.isSuccess()) {
                txHandle.markRollback();
                this.getView().showOperationResult(validateOperationResult);
            }
            txHandle.close();
        }
        if (validateOperationResult.isSuccess()) {
            // 添加个税档案
            validateOperationResult.setSuccess(SalaryTaxFileRelHelper.saveTaxFile(this.getView(), salaryFileId, 2, false).isSuccess());
            this.getView().getPageCache().put("afterconfirm", "true");
        }
        return validateOperationResult.isSuccess();
    }

    private void addNewPaySalarySetting(DynamicObject dyobj, Long pkId, Long salaryFileId, OperationResult validateOperationResult) {
        // With no audited and enabled pay-setting configuration for the business unit, no pay
        // setting is created and the overall result stays successful.
        DynamicObject auditData = PaySalarySettingHelper.getAuditAndEnableData(dyobj.getLong("org.id"));
        if (auditData == null || auditData.getLong("id") == 0L) {
            return;
        }
        String personId = dyobj.getString("person.id");

        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_paysetting");
        DynamicObject paySalarySettingObj = serviceHelper.generateEmptyDynamicObject();
        // 支付信息参数分录
        DynamicObjectCollection paySettingEntryDyCollection = paySalarySettingObj.getDynamicObjectCollection("entryentity");
        // The setting points to the new salary file through an empty object that carries only its
        // primary key, since the file is saved in the same transaction.
        paySalarySettingObj.set("salaryfile", genEmptyDyobjWithPkId("hsas_salaryfile", salaryFileId));
        // 支付信息参数主键id
        paySalarySettingObj.set("id", pkId);
        paySalarySettingObj.set("entryentity", paySettingEntryDyCollection);
        setDyobjDefVal(paySalarySettingObj, "hsas_paysetting");
        paySalarySettingObj.set("bsed", dyobj.get("bsed"));
        // 按规则填充支付信息参数分录
        boolean isHaveData = setPaySettingBills(auditData, personId, serviceHelper, paySettingEntryDyCollection, dyobj, String.valueOf(salaryFileId));

        // The pay setting is saved only when setPaySettingBills filled its entries. The
        // "firstsave" option variable is passed to the save operation, and failures are merged
        // into the shared result.
        if (isHaveData) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("firstsave", "true");
            OperationServiceImpl opImpl = new OperationServiceImpl();
            OperationResult operationResult = opImpl.localInvokeOperation("save", new DynamicObject[]{paySalarySettingObj}, option);
            collectOperationResult(validateOperationResult, operationResult);
        }
    }

    /**
     * 根据发薪规则生成支付信息参数分录
     */
    private boolean setPaySettingBills(final DynamicObject dataConfig, String personId, SWCDataServiceHelper helper, DynamicObjectCollection paySettingEntryDyCollection, DynamicObject dyObj, String salaryFileId) {
        // Returns false, so that no pay setting is saved, when any of these holds: no person file
        // info, no matching rule set, no bank cards, a bank rule matching several cards, no usable
        // card, or a card with no currency under the account-currency rule.
        PersonRangeDTO personFileInfo = PaySalarySettingHelper.getPersonFileInfo(personId, salaryFileId);
        if (personFileInfo != null) {
            DynamicObjectCollection settingCollection = dataConfig.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection ruleCollection = PaySalarySettingHelper.getPersonRuleInfo(settingCollection, personFileInfo);
            if (ruleCollection == null) {
                return false;
            }

            Date now = new Date();
            DynamicObject[] cardInfoArray = PaySalarySettingHelper.queryBankCardAllInfoById(personId);
            // 查询不到银行卡信息，返回false
            if (cardInfoArray.length == 0) {
                return false;
            }
            // 主银行卡
            DynamicObject mainBank = PaySalarySettingHelper.getMainCardInfo(cardInfoArray);
            // num is used both as the entry's seq and as its insert index, so entries are numbered
            // 0, 1, 2 in rule order.
            int num = 0;
            // 获取匹配的银行卡信息
            for (DynamicObject rule : ruleCollection) {
                DynamicObject payEntryDynamicObject = helper.generateEmptyEntryDynamicObject("entryentity");
                String payType = rule.getString("paytype");
                String currencyType = rule.getString("paycurrency");
                DynamicObject currency=null;
                payEntryDynamicObject.set("seq", num);
                payEntryDynamicObject.set("datasource", AUTOMATICALLY);
                if(PAY_TYPE_BY_BANK.equals(payType)) {
                    List<DynamicObject> cardList = PaySalarySettingHelper.getMatchBankCardInfo(cardInfoArray,rule);
                    DynamicObject bankAccount = null;
                    // 一条银行卡
                    if (cardList.size() ==1){
                        bankAccount=cardList.get(0);
                    }else if (cardList.size() ==0) {
                        // 按照rule，找不到对应的银行卡信息，用主银行卡顶上
                        if (mainBank != null) {
                            bankAccount = mainBank;
                        }
                    } else {
                        // 多张匹配的银行卡
                        return false;
                    }
                    if (bankAccount == null) {
                        return false;
                    }
                    // 取账户币别但银行卡没有币别时不生成
                    if(ACCOUNT_CURRENCY.equals(currencyType) && null == bankAccount.get("currency")) {
                        return false;
                    }

                    // 该卡是否已过期
                    Date cardDate = bankAccount.getDate("enddate");
                    // An expired card is still used, but the parent view's page cache gets
                    // isCardExpire "1".
                    if (cardDate != null && now.after(cardDate)) {
                        // 假如该卡已过期
                        getView().getParentView().getPageCache().put("isCardExpire", "1");
                    }
                   currency= getCurrencyInfo(currencyType, dyObj, rule, bankAccount);
                    addPaySettingDataByBankCard(rule, payEntryDynamicObject, bankAccount, currency);
                } else {
                    // Non-bank rules carry only the salary item, payment rate and currency, with
                    // no card details.
                    String salaryItemMark = rule.getString("salaryitem");
                    DynamicObject salaryItem = rule.getDynamicObject("salaryitemdata");
                    String salaryItemShow = rule.getLong("salaryitemdata.id") == 0L ? PaySalarySettingHelper.getSalaryItem(salaryItemMark) :  rule.getString("salaryitemdata.name");
                    BigDecimal payRate = rule.getBigDecimal("payscale");
                     currency= getCurrencyInfo(currencyType,dyObj,rule, null);
                    payEntryDynamicObject.set("salaryitemmark",salaryItemMark);
                    payEntryDynamicObject.set("salaryitemshow",salaryItemShow);
                    payEntryDynamicObject.set("salaryitem",salaryItem);
                    payEntryDynamicObject.set("paytype",payType);
                    payEntryDynamicObject.set("payrate", payRate);
                    payEntryDynamicObject.set("currency", currency);
                }
                paySettingEntryDyCollection.add(num, payEntryDynamicObject);
                num++;

            }
            return true;
        }else {
            return false;
        }
    }


    private DynamicObject getCurrencyInfo(String currencyType,DynamicObject dyObj,DynamicObject rule,DynamicObject bankAccount) {
        DynamicObject currency  = null;
        // "0" takes the pay subject's currency and needs a pay subject set on the form. "1" takes
        // the currency fixed on the rule. Any other code takes the card's currency, which is null
        // when no card is given.
        if (CHECK_CURRENCY.equals(currencyType)) {
            DynamicObject paysubject = (DynamicObject) dyObj.get("paysubject");
                currency = (DynamicObject) paysubject.get("currency");
        } else if (DESIGNATED_CURRENCY.equals(currencyType)){
            currency = rule.getDynamicObject("paycurrencydata");
        }  else  {
            if (bankAccount != null) {
                currency = bankAccount.getDynamicObject("currency");
            }
        }
        return currency;
    }

    /**
     * 根据规则明细和银行卡初始化薪资支付信息参数分录
     */
    private void addPaySettingDataByBankCard(DynamicObject rule, DynamicObject payEntryDynamicObject, DynamicObject bankAccount, DynamicObject currency) {

            // When the rule has no salary item record (id 0), the display text is derived from the
            // item mark; otherwise the record's name is shown.
            String salaryItemMark =rule.getString("salaryitem");
            DynamicObject salaryItem = rule.getDynamicObject("salaryitemdata");
            String salaryItemShow = rule.getLong("salaryitemdata.id") == 0L ? PaySalarySettingHelper.getSalaryItem(salaryItemMark) :  rule.getString("salaryitemdata.name");
            BigDecimal payRate = rule.getBigDecimal("payscale");

            // Payee details are copied from the chosen card: account relation, holder name, card
            // number and deposit bank.
            DynamicObject socialReltypeId = bankAccount.getDynamicObject("accountrelation");
            String receiverName = bankAccount.getString("username");
            String bankAccountNum = bankAccount.getString("bankcardnum");
            DynamicObject beBank = bankAccount.getDynamicObject("bankdeposit");

            payEntryDynamicObject.set("salaryitemmark", salaryItemMark);
            payEntryDynamicObject.set("salaryitemshow", salaryItemShow);
            payEntryDynamicObject.set("salaryitem", salaryItem);
            payEntryDynamicObject.set("paytype",PAY_TYPE_BY_BANK);
            // 支付比例
            payEntryDynamicObject.set("payrate", payRate);
            // 币别
            payEntryDynamicObject.set("currency", currency);
            // 国家地区与社保身份
            payEntryDynamicObject.set("socialreltypeid",socialReltypeId);
            // 姓名
            payEntryDynamicObject.set("receivername",receiverName);
            // 银行卡号
            payEntryDynamicObject.set("bankaccount", bankAccountNum);
            // 开户银行
            payEntryDynamicObject.set("bebank",beBank);
    }

    /**
     * 事务创建新的个人发薪档案
     * @param dyobj 前台的数据包
     * @param pkId 发薪档案id
     * @param validateOperationResult op结果异常
     */
    private void addNewSalaryFile(DynamicObject dyobj, Long pkId, OperationResult validateOperationResult) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        DynamicObject salaryFileDyobj = serviceHelper.generateEmptyDynamicObject();
        // 设置默认值
        setDyobjDefVal(salaryFileDyobj, "hsas_salaryfile");
        salaryFileDyobj.set("person", dyobj.get("person"));
        salaryFileDyobj.set("org", dyobj.get("org"));
        salaryFileDyobj.set("isescrowstaff", dyobj.get("isescrowstaff"));
        salaryFileDyobj.set("emptype", dyobj.get("emptype"));
        // 以下是薪资档案类特有字段
        salaryFileDyobj.set("paysubject", dyobj.get("paysubject"));
        salaryFileDyobj.set("payrollgroup", dyobj.get("payrollgroup"));
        salaryFileDyobj.set("startpaydate", dyobj.get("startpaydate"));
        salaryFileDyobj.set("prepaystatusdate", dyobj.get("prepaystatusdate"));
        salaryFileDyobj.set("payStatus", dyobj.get("payStatus"));

        SWCPageCache pageCache = new SWCPageCache(getView());
        // 任职经历id
        Long empId = pageCache.get("empposinfoid", Long.class);
        // Links the cached position record, then looks up its entry record with status "C" and
        // links that entry too when one exists.
        if (null != empId) {
            salaryFileDyobj.set("empposinfo", empId);

            SWCDataServiceHelper empPosInfoEntServiceHelper = new SWCDataServiceHelper("hsas_empposinfoent");
            QFilter idQFilter = new QFilter("empposinfo", "in", empId);
            QFilter statusQFilter = new QFilter("status", "=", "C");
            DynamicObject empPosInfoEntObj = empPosInfoEntServiceHelper.queryOne("id", new QFilter[]{idQFilter.and(statusQFilter)});
            if (empPosInfoEntObj != null) {
                salaryFileDyobj.set("empposinfoent", empPosInfoEntObj.getLong("id"));
            }
        }

        salaryFileDyobj.set("empgroup", dyobj.get("empgroup"));
        salaryFileDyobj.set("adminorg", dyobj.get("adminorg"));
        // The file's currency is taken from the pay subject's currency, not from a field on the
        // form.
        salaryFileDyobj.set("currency", dyobj.get("paysubject.currency"));
        salaryFileDyobj.set("bsed", dyobj.get("bsed"));
        salaryFileDyobj.set("bsled", dyobj.get("bsled"));
        // 发薪档案主键id
        salaryFileDyobj.set("id", pkId);
        // 发薪管理属地字段
        salaryFileDyobj.set(FIELD_PAYROLLREGION, dyobj.get(FIELD_PAYROLLREGION));
        // 货币来源
        salaryFileDyobj.set("depcytype", dyobj.get("depcytype"));

        OperationServiceImpl opImpl = new OperationServiceImpl();
        // The save runs without an operate option, and its errors are merged into the shared
        // result that decides rollback.
        OperationResult operationResult = opImpl.localInvokeOperation("save", new DynamicObject[]{salaryFileDyobj}, null);
        collectOperationResult(validateOperationResult, operationResult);
    }

    private void collectOperationResult(OperationResult validateOperationResult, OperationResult operationResult) {
        // A successful result leaves the shared result untouched. A failed one marks it failed,
        // copies every error or validation info, and replaces its message only when the new
        // message is not empty.
        if (!operationResult.isSuccess()) {
            validateOperationResult.setSuccess(false);
            List<IOperateInfo> operateInfos = operationResult.getAllErrorOrValidateInfo();
            for (IOperateInfo operateInfo : operateInfos) {
                validateOperationResult.addErrorInfo((OperateErrorInfo) operateInfo);
            }
            String msg = operationResult.getMessage();
            if (!SWCStringUtils.isEmpty(msg)) {
                validateOperationResult.setMessage(msg);
            }
        }
    }

    /**
     * 初始化有主键id
     * @return 带有主键id的新的dyobj
     */
    private DynamicObject genEmptyDyobjWithPkId(String entityId, Long pkId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityId);
        // An empty object whose only set value is the primary key; used to reference a record by
        // id.
        DynamicObject dyobj = serviceHelper.generateEmptyDynamicObject();
        dyobj.set("id", pkId);
        return dyobj;
    }

    /**
     * 设置非分录字段的默认值，创建/修改时间取当前时间，创建/修改人取当前用户
     */
    private void setDyobjDefVal(DynamicObject dyobj, String entityId) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
        // Fields whose parent is named entryentity are skipped. Create and modify dates get the
        // current time, creator and modifier get the current user id, and other plain fields get
        // their metadata default.
        allFields.forEach((fieldKey, dp) -> {
            if (! "entryentity".equals(dp.getParent().getName())) {
                if (dp instanceof CreateDateProp || dp instanceof ModifyDateProp) {
                    dyobj.set(fieldKey, new Date());
                } else if (dp instanceof CreaterProp || dp instanceof ModifierProp) {
                    dyobj.set(fieldKey, RequestContext.get().getUserId());
                } else if (dp instanceof FieldProp) {
                    dyobj.set(fieldKey, ((FieldProp) dp).getDefValue());
                }
            }
        });
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        IFormView view = this.getView();
        SWCPageCache pageCache = new SWCPageCache(view);
        // A set afterconfirm flag means the close was already confirmed or follows a successful
        // save; the flag is consumed and the page closes without a prompt.
        Boolean isContinueClose = pageCache.get("afterconfirm", Boolean.class);
        if (null != isContinueClose && isContinueClose) {
            pageCache.remove("afterconfirm");
        }
        else {
            IDataModel dataModel = getModel();
            boolean dataChanged = false;
            StringBuilder query = new StringBuilder();
            String titleHeader = ResManager.loadKDString("单据头", "SalaryFileTaxAddNewPlugin_22", "swc-hsas-formplugin", new Object[0]);
            // Changes to the salary file are reported only when no file id exists in the show
            // parameter or the page cache, that is, while a new file is being entered.
            if (view.getFormShowParameter().getCustomParam("salaryFileId") == null&&view.getPageCache().get("salaryFileId") == null){
                dataChanged = view.getModel().getDataChanged();
                if (dataChanged){
                    String salaryTitleHeader = ResManager.loadKDString("个人发薪档案", "SalaryFileTaxAddNewPlugin_23", "swc-hsas-formplugin", new Object[0]);
                    query.append(dataModel.getChangeDesc().replace(titleHeader, salaryTitleHeader));
                }
            }

            IFormView taxFileView;
            // The tax-file subpage is checked only when the tax-file checkbox is on and the
            // subpage id in the page cache still resolves to a view.
            if (dataModel.getDataEntity().getBoolean("addtaxfilecheckbox")
                    && (taxFileView = view.getView(view.getPageCache().get("taxFilePageId"))) != null) {
                boolean taxChanged = taxFileView.getModel().getDataChanged();
                dataChanged |= taxChanged;
                if (taxChanged){
                    if (query.length() > 0){
                        query.append("\r\n");
                    }
                    String taxTitleHeader = ResManager.loadKDString("个税业务档案", "SalaryFileTaxAddNewPlugin_24", "swc-hsas-formplugin", new Object[0]);
                    query.append(taxFileView.getModel().getChangeDesc().replace(titleHeader, taxTitleHeader));
                }
            }

            // The prompt appears only when the close event asks for a data check and something
            // changed. The close is cancelled, and a Yes answer comes back as "continue_close".
            if (e.isCheckDataChange() && dataChanged) {
                ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("continue_close", this);
                Map<Integer, String> btnNameMaps = new HashMap(4);
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "SalaryFileAddNewPlugin_1", "swc-hsas-formplugin", new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "SalaryFileAddNewPlugin_2", "swc-hsas-formplugin", new Object[0]));
                MessageBoxOptions options = MessageBoxOptions.OKCancel;
                String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "SalaryFileAddNewPlugin_3", "swc-hsas-formplugin", new Object[0]);
                // Literal backslash-r-backslash-n sequences in the loaded text are turned into
                // real line breaks before display.
                msg = StringUtils.isNotBlank(msg)? msg.replaceAll("\\\\r\\\\n", "\r\n"): msg;
                view.showConfirm(msg, query.toString(), options, ConfirmTypes.Save, confirmCallBack, btnNameMaps);
                e.setCancel(true);
            }
        }
    }
}
