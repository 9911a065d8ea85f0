/*
 * Adds a salary person from one form by splitting its data into four records: the person, personal
 * info, employment position info and its entry. When the form's "personsave" operation runs, the
 * page data is copied into one empty object per entity, and each object is checked through the
 * "save" operation. The staff number is then compared with users returned by
 * SWCPersonServiceHelper.getUserInfoByMap. A single matching user lends its userID to the person
 * record, fresh IDs link the other records, and all four are saved in one transaction. On success
 * the person ID goes back to the parent view, and an "afterconfirm" page-cache flag lets the form
 * close without the unsaved-changes prompt that beforeClosed otherwise raises.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import com.google.common.collect.ImmutableMap;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.swc.hsas.business.person.PersonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPersonServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description:人员信息半新增插件
 */
public class PersonPartAddPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(PersonAddNewPlugin.class);
    // 界面保存人员时的标识参数
    private static final String PERSON_SAVE = "personsave";
    // 实体标识:对应实体字段集合
    private static final Map<String, String[]> ENTITY_FIELDS = new ImmutableMap.Builder<String, String[]>()
        .put("hsas_person", new String[] {"empnumber", "name", "credentialstype", "credentialsnumber",
            "birthday",})
        .put("hsas_personalinfo", new String[] {"phone", "nationality", "workplace"})
        .put("hsas_empposinfo",
            new String[] {"position", "adminorg", "isprimary", "posstartdate", "enterprise", "laborreltype"})
        .put("hsas_empposinfoent", new String[] {"org", "jobscm", "job", "entrydate"}).build();

    /**
     * 初始化时进行一些事件处理绑定
     */
    @Override
    public void initialize() {
        super.initialize();
        // The org picker is narrowed only when the control exists on this form, and the listener
        // rebuilds the permitted range each time the picker opens.
        OrgEdit orgEdit = this.getControl("org");
        if (orgEdit != null) {
            orgEdit.addBeforeF7SelectListener(evt -> {
                HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper
                        .getPermOrgs("/UHMBBGZQ65X", "hsas_person");
                // When the user holds the permission for every org, no "range" parameter is passed
                // and the picker keeps its full list; otherwise the list of permitted org IDs goes
                // to the picker as "range".
                if (!hasPermOrgResult.hasAllOrgPerm()) {
                    // 拥有当前单据某个权限点下的部分业务单元
                    List<Long> range = hasPermOrgResult.getHasPermOrgs();
                    evt.getFormShowParameter().setCustomParam("range", range);
                }
            });
        }
    }

    /**
     * Only the "personsave" operation key triggers the custom save; every other operation passes
     * through unchanged.
     */
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();

        if (SWCStringUtils.equals(operate.getOperateKey(),
            PERSON_SAVE)) {
            personSave();
        }

    }

    /**
     * Runs its steps in a fixed order: build the four entity objects, validate each through the
     * save operation, check the staff number against matching users, assign IDs, then save. If
     * either check returns false, the method stops here after that check has shown its own result
     * or form, and nothing is saved.
     */
    private void personSave() {
        // 获取到页面数据
        DynamicObject dyobj = this.getModel().getDataEntity();

        // 装配实体，把数据准备好
        Map<String, DynamicObject> assembleDyobjs = this.assembleDyobjs(dyobj);

        // 进行保存校验
        boolean isValidateSuccess = this.doValidatePersonData(assembleDyobjs);
        if (!isValidateSuccess) {
            return;
        }

        // 校验是否与BOS有人员同步冲突
        boolean isSyncValidateSuccess = this.isPersonSyncValidateSuccess(dyobj, assembleDyobjs);

        if (!isSyncValidateSuccess) {
            return;
        }

        // Must run after the user check, which may already have written an existing userID into
        // the person object; only a zero ID is replaced by a newly generated one.
        this.setAssembleDyobjsId(assembleDyobjs);

        OperationResult saveOperationResult = this.doPersonSave(assembleDyobjs);
        if (saveOperationResult.isSuccess()) {
            // Setting the flag before closing lets beforeClosed skip the unsaved-changes prompt
            // for this close.
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            pageCache.put("afterconfirm", Boolean.TRUE);
            // doPersonSave copies success IDs only from the person entity's save, so the first ID
            // is the person's, and it is what the parent view receives.
            Object personId = saveOperationResult.getSuccessPkIds().get(0);
            this.getView().returnDataToParent(personId);
            this.getView().close();
        } else {
            this.getView().showOperationResult(saveOperationResult);
        }
    }

    /**
     * Saves each assembled object with the "save" operation inside one required transaction and
     * merges every result into a single result that starts as success. The "normalsave" variable
     * is passed with every call. Only the person entity's success IDs are copied onto the returned
     * result.
     */
    private OperationResult doPersonSave(final Map<String, DynamicObject> assembleDyobjs) {
        OperationResult saveOperationResult = new OperationResult();
        saveOperationResult.setSuccess(true);
        OperateOption operateOption = OperateOption.create();
        // 正常的保存
        operateOption.setVariableValue("normalsave", "true");
        OperationServiceImpl operationService = new OperationServiceImpl();
        // The objects are saved in HashMap iteration order. A thrown exception, or a merged result
        // that reports failure, marks the shared transaction for rollback before the handle is
        // closed.
        TXHandle txHandle = TX.required();
        try {
            // 在同一事务中逐个保存各实体，只返回人员实体的主键id
            for (Map.Entry<String, DynamicObject> assembleDyobjEntry : assembleDyobjs.entrySet()) {
                OperationResult operationResult = operationService.localInvokeOperation("save",
                    new DynamicObject[] {assembleDyobjEntry.getValue()}, operateOption);
                PersonHelper.assembleOperationResult(saveOperationResult, operationResult);
                if (operationResult.isSuccess() && SWCStringUtils.equals(assembleDyobjEntry.getKey(),
                    "hsas_person")) {
                    saveOperationResult.setSuccessPkIds(operationResult.getSuccessPkIds());
                }
            }
        } catch (Exception error) {
            // The exception message becomes the result message. The finally block still runs after
            // this return, marking rollback again and closing the handle.
            saveOperationResult.setSuccess(false);
            saveOperationResult.setMessage(error.getMessage());
            log.error("PersonAddNewPlugin.execute(..) error:" + error.getMessage(), error);
            txHandle.markRollback();
            return saveOperationResult;
        } finally {
            // Covers saves that failed without throwing, as reflected in the result merged by
            // PersonHelper.assembleOperationResult.
            if (!saveOperationResult.isSuccess()) {
                txHandle.markRollback();
            }
            txHandle.close();
        }
        return saveOperationResult;
    }

    /**
     * Gives the four objects linked IDs before saving. The person object stores the three child
     * IDs, each child stores the person ID, and the position entry also stores the position info
     * ID.
     */
    private void setAssembleDyobjsId(final Map<String, DynamicObject> assembleDyobjs) {
        Long personId = assembleDyobjs.get("hsas_person").getLong("id");
        // The assembled person object starts empty, so a zero ID means isSyncValidateSuccess found
        // no matching user. For example, an ID of 0 becomes a freshly generated long, while a
        // copied userID is kept as it is.
        if (personId.equals(0L)) {
            personId = ORM.create().genLongId("hsas_person");
        }
        Long personalInfoId = ORM.create().genLongId("hsas_person");
        Long empPosInfoId = ORM.create().genLongId("hsas_empposinfo");
        Long empPosInfoEntId = ORM.create().genLongId("hsas_empposinfoent");
        for (Map.Entry<String, DynamicObject> assembleDyobjEntry : assembleDyobjs.entrySet()) {
            String entityId = assembleDyobjEntry.getKey();
            DynamicObject assembleDyobj = assembleDyobjEntry.getValue();

            switch (entityId) {
                case "hsas_person":
                    assembleDyobj.set("id", personId);
                    assembleDyobj.set("personalinfo", personalInfoId);
                    assembleDyobj.set("empposinfo", empPosInfoId);
                    assembleDyobj.set("empposinfoent", empPosInfoEntId);
                    break;

                case "hsas_personalinfo":
                    assembleDyobj.set("id", personalInfoId);
                    assembleDyobj.set("person", personId);
                    break;
                case "hsas_empposinfo":
                    assembleDyobj.set("id", empPosInfoId);
                    assembleDyobj.set("person", personId);
                    break;
                case "hsas_empposinfoent":
                    assembleDyobj.set("id", empPosInfoEntId);
                    assembleDyobj.set("person", personId);
                    assembleDyobj.set("empposinfo", empPosInfoId);
                    break;
                default:
            }
        }
    }

    /**
     * Builds the lookup values, fetches matching users and runs the match rules. On a failed check
     * it opens the comparison form with both sides and returns false, so personSave stops before
     * any ID is set or any record is saved.
     */
    private boolean isPersonSyncValidateSuccess(final DynamicObject dyobj,
        final Map<String, DynamicObject> assembleDyobjs) {
        Map<String, String> personNecessaryValue = this.getPersonSyncNecessaryValue(dyobj);
        List<Map<String, Object>> bosPersons = SWCPersonServiceHelper.getUserInfoByMap(personNecessaryValue);
        boolean isValidateSuccess = this.isSyncValidateSuccess(personNecessaryValue, bosPersons, assembleDyobjs);
        if (!isValidateSuccess) {
            this.showSyncValidateFormView(personNecessaryValue, bosPersons);
            return false;
        }
        return true;
    }

    /**
     * The form opens modally and receives the page values as "swcperson" and the matched users as
     * "bospersons".
     */
    private void showSyncValidateFormView(final Map<String, String> personNecessaryValue,
        final List<Map<String, Object>> bosPersons) {
        // 表单标识
        String formId = "hsas_syncvalidate";
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 传参
        showParameter.setCustomParam("swcperson", personNecessaryValue);
        showParameter.setCustomParam("bospersons", bosPersons);
        this.getView().showForm(showParameter);
    }

    // 无匹配的BOS人员，或唯一匹配且员工编号一致时校验通过
    private boolean isSyncValidateSuccess(final Map<String, String> personNecessaryValue,
        final List<Map<String, Object>> bosPersons, final Map<String, DynamicObject> assembleDyobjs) {
        // Zero matches pass and the person stays new. Exactly one match passes only when the staff
        // numbers agree, and its "userID" then becomes the person ID. Two or more matches always
        // fail. For example, one match numbered "E001" against form number "E001" passes, and its
        // userID is written into the person object.
        int bosPersonLength = bosPersons.size();
        if (0 == bosPersonLength) {
            return true;
        } else if (1 == bosPersonLength) {
            Map<String, Object> bosPerson = bosPersons.get(0);
            if (this.isSwcEqualBos(personNecessaryValue, bosPerson)) {
                Map<String, DynamicObject> map = assembleDyobjs;
                DynamicObject dy = map.get("hsas_person");
                dy.set("id", bosPerson.get("userID"));
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Compares only the "number" entries; the cast assumes the user map holds a String under
     * "number".
     */
    private boolean isSwcEqualBos(final Map<String, String> personNecessaryValue,
        final Map<String, Object> bosPersons) {
        // 目前只判断员工编号是否相等
        if (!SWCStringUtils.equals(personNecessaryValue.get("number"), (String) bosPersons.get("number"))) {
            return false;
        }
        return true;
    }

    /**
     * @param dyobj
     * @description 获取与BOS人员同步校验所需的值
     */
    private Map<String, String> getPersonSyncNecessaryValue(final DynamicObject dyobj) {
        // Each value is added only when it is non-empty, so the map sent to the person service
        // holds between zero and four keys.
        Map<String, String> syncNecessaryValue = new HashMap(16);

        // 员工编号
        String empNumber = dyobj.getString("empnumber");
        if (!SWCStringUtils.isEmpty(empNumber)) {
            syncNecessaryValue.put("number", empNumber);
        }

        // 个人身份证号码
        String credentialTypeId = dyobj.getString("credentialstype.id");
        // The credentials number is sent as "idcard" only when the credential type ID is exactly
        // "1010"; any other type leaves that key out.
        if (null != credentialTypeId && SWCStringUtils.equals(credentialTypeId, "1010")) {
            String credentialsNumber = dyobj.getString("credentialsnumber");
            if (!SWCStringUtils.isEmpty(credentialsNumber)) {
                syncNecessaryValue.put("idcard", credentialsNumber);
            }
        }

        // 个人电子邮箱
        String email = dyobj.getString("peremail");
        if (!SWCStringUtils.isEmpty(email)) {
            syncNecessaryValue.put("email", email);
        }

        // 个人手机号码
        String phone = dyobj.getString("phone");
        if (!SWCStringUtils.isEmpty(phone)) {
            syncNecessaryValue.put("phone", dyobj.getString("phone"));
        }

        return syncNecessaryValue;
    }

    /**
     * @param assembleDyobjs
     * @param validateOperationResult
     * @description 分别对每个实体进行保存校验
     */
    private void assembleDyobjSaveValidate(final Map<String, DynamicObject> assembleDyobjs,
        final OperationResult validateOperationResult) {
        // One option instance, with "op" set to "validate", is shared by every entity's save call,
        // and each entity's result is merged into the caller's result.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("op", "validate");
        assembleDyobjs.forEach((entityId, assembleDyobj) -> {
            OperationResult operationResult = OperationServiceHelper.executeOperate("save", entityId,
                new DynamicObject[] {assembleDyobj}, operateOption);
            PersonHelper.assembleOperationResult(validateOperationResult, operationResult);
        });
    }

    /**
     * 装配操作实体
     * 
     * @param dyobj
     * @return
     */
    private Map<String, DynamicObject> assembleDyobjs(final DynamicObject dyobj) {
        // Builds one fresh object per key of ENTITY_FIELDS, copying that entity's listed fields
        // from the page object under the same keys, then applying defaults and extra values. The
        // returned HashMap does not keep ENTITY_FIELDS' insertion order.
        Map<String, DynamicObject> assembleDyobjs = new HashMap(4);

        for (Map.Entry<String, String[]> fieldEntry : ENTITY_FIELDS.entrySet()) {
            String entityId = fieldEntry.getKey();
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityId);
            DynamicObject assembleDyobj = serviceHelper.generateEmptyDynamicObject();
            String[] fields = ENTITY_FIELDS.get(entityId);
            if (null != fields) {
                for (String field : fields) {
                    assembleDyobj.set(field, dyobj.get(field));
                }
            }

            // 再设置其他值
            this.setAssembleDyobjOtherData(entityId, assembleDyobj, dyobj);
            assembleDyobjs.put(entityId, assembleDyobj);
        }
        return assembleDyobjs;
    }

    /**
     * 装配实体的其他数据，如默认值等
     *
     * @param entityId
     * @param assembleDyobj
     * @param dyobj
     */
    private void setAssembleDyobjOtherData(final String entityId, final DynamicObject assembleDyobj,
        final DynamicObject dyobj) {

        // 先把默认值设置了
        this.setDefValue(assembleDyobj);

        // These values are written after setDefValue, so they take precedence over defaults. The
        // bsed value comes from a different source for each entity: the current date for the
        // person, birthday for personal info, and posstartdate for both position records.
        switch (entityId) {
            case "hsas_person":
                // 手机号
                assembleDyobj.set("phone", dyobj.get("phone"));
                // 是否主任职
                assembleDyobj.set("isprimary", dyobj.get("isprimary"));
                // 行政组织
                assembleDyobj.set("adminorg", dyobj.get("adminorg"));
                // 职位
                assembleDyobj.set("position", dyobj.get("position"));
                // 职务
                assembleDyobj.set("job", dyobj.get("job"));

                // 数据来源
                assembleDyobj.set("datasource", "A");
                assembleDyobj.set("bsed", new Date());
                break;
            case "hsas_personalinfo":
                // 性别
                assembleDyobj.set("gender", dyobj.get("gender"));
                // 个人电子邮箱
                assembleDyobj.set("peremail", dyobj.get("peremail"));
                assembleDyobj.set("bsed", dyobj.get("birthday"));
                assembleDyobj.set("birthday", dyobj.get("birthday"));
                break;
            case "hsas_empposinfo":
                // 公司
                assembleDyobj.set("company", dyobj.get("adminorg.company"));
                assembleDyobj.set("birthday", dyobj.get("birthday"));
                assembleDyobj.set("bsed", dyobj.get("posstartdate"));
                break;
            case "hsas_empposinfoent":
                // 职位
                assembleDyobj.set("position", dyobj.get("position"));
                assembleDyobj.set("bsed", dyobj.get("posstartdate"));
                break;
            default:
        }
    }

    /**
     * 设置业务实体所有字段的默认值
     * 
     * @param dyobj
     */
    private void setDefValue(final DynamicObject dyobj) {
        // Requires the object's type to be a MainEntityType, or the cast throws. Combo fields take
        // their default only when it is non-null. Creation and modification dates share one
        // timestamp taken once per call, and creator and modifier fields receive the request
        // context's account ID.
        DynamicObjectType dyobjType = dyobj.getDynamicObjectType();
        Map<String, IDataEntityProperty> fields = ((MainEntityType) dyobjType).getAllFields();
        Date date = new Date();
        String accountId = RequestContext.get().getAccountId();
        fields.forEach((fieldKey, entityProp) -> {
            if (entityProp instanceof ComboProp) {
                Object defVal = ((ComboProp) entityProp).getDefValue();
                if (null != defVal) {
                    dyobj.set(fieldKey, defVal);
                }
            } else if ((entityProp instanceof CreateDateProp) || entityProp instanceof ModifyDateProp) {
                dyobj.set(fieldKey, date);
            } else if ((entityProp instanceof CreaterProp) || entityProp instanceof ModifierProp) {
                dyobj.set(fieldKey, accountId);
            }
        });
    }

    /**
     * @description 进行数据校验，如果失败，直接给页面显示，不进行后续步骤
     */
    private boolean doValidatePersonData(final Map<String, DynamicObject> assembleDyobjs) {
        // The merged result starts as success with a bill count of one and stays successful unless
        // merging a per-entity result changes it. On failure the combined result is shown, and the
        // caller skips every later step.
        OperationResult validateOperationResult = new OperationResult();
        validateOperationResult.setSuccess(true);
        validateOperationResult.setBillCount(1);
        this.assembleDyobjSaveValidate(assembleDyobjs, validateOperationResult);
        boolean isSuccess = validateOperationResult.isSuccess();
        if (!isSuccess) {
            this.getView().showOperationResult(validateOperationResult);
        }
        return isSuccess;
    }

    /**
     * The "afterconfirm" flag, set after a successful save or a confirmed exit, lets one close
     * proceed and is then removed so the next close is checked again. Without the flag, changed
     * data raises a confirm dialog with "return to editing" and "exit directly" buttons, and the
     * close is cancelled until the user answers.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {

        SWCPageCache pageCache = new SWCPageCache(this.getView());
        Boolean isContinueClose = pageCache.get("afterconfirm", Boolean.class);
        if (null != isContinueClose && isContinueClose) {
            pageCache.remove("afterconfirm");
        } else {
            // 建立本地变量model，避免重复获取
            IDataModel dataModel = this.getModel();

            // 如果单据数据有改变
            // e.isCheckDataChange()判断是否单据、表单、工作流发生了变化，以决策是否需要进行提示处理
            if (e.isCheckDataChange() && dataModel.getDataChanged()) {

                // 确认消息对话框关闭事件的回调监听类
                ConfirmCallBackListener confirmCallBack =
                        new ConfirmCallBackListener("continue_close", this);

                // 显示按钮
                Map<Integer, String> btnNameMaps = new HashMap(16);
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                    ResManager.loadKDString("返回编辑", "SalaryFileAddNewPlugin_1", "swc-hsas-formplugin", new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                    ResManager.loadKDString("直接退出", "SalaryFileAddNewPlugin_2", "swc-hsas-formplugin", new Object[0]));

                // 展现确认/取消弹屏界面（自定义按钮）
                MessageBoxOptions options = MessageBoxOptions.OKCancel;

                // The loaded text may contain a backslash-r backslash-n pair written as literal
                // characters. The replace below turns each such pair into a real line break, so
                // "A\r\nB" stored as plain text shows as two lines.
                String msg = ResManager.loadKDString(
                    "检测到您有更改内容，是否不保存直接退出？\r\n" + "若不保存，将丢失这些更改。", "SalaryFileAddNewPlugin_3",
                    "swc-hsas-formplugin", new Object[0]);

                // 将转义的\\r\\n替换为换行符
                msg = StringUtils.isNotBlank(msg) ? msg.replaceAll("\\\\r\\\\n", "\r\n") : msg;

                // 弹出消息对话框
                this.getView().showConfirm(msg, dataModel.getChangeDesc(), options, ConfirmTypes.Save, confirmCallBack,
                    btnNameMaps);
                // Cancelling keeps the form open, and confirmCallBack then decides whether to
                // close.
                e.setCancel(true);
                // 不进行关闭，展现确认弹屏界面
            }
        }

    }

    /**
     * 监听对话框的回调
     *
     * @param messageBoxClosedEvent
     */
    @Override

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only a Yes on the "continue_close" dialog closes the form. The flag is set first so
        // beforeClosed lets this close through without prompting again; any other answer leaves
        // the form open for editing.
        super.confirmCallBack(messageBoxClosedEvent);
        switch (messageBoxClosedEvent.getCallBackId()) {
            case "continue_close":

                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    SWCPageCache pageCache = new SWCPageCache(this.getView());
                    pageCache.put("afterconfirm", Boolean.TRUE);
                    this.getView().invokeOperation("close");
                }
                break;
            default:

        }

    }

}
