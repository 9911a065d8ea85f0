/*
 * Drives the embedded employee position page and its save. When the noembed param is set,
 * beforeBindData hides the divider; otherwise it embeds the hsas_empposorgrelentry detail form in
 * empposinfoentflex. It also applies add-new handling when the parent is hsas_empposorgrel_add. On
 * selfsave, afterDoOperation opens a transaction and runs empPosOrgRelAndEntSave, which saves the
 * position, fills and saves the detail child page, then copies the saved position into
 * hsas_empposinfo and its details into hsas_empposinfoent. Errors from the steps are merged into
 * one result, and a failed result rolls the transaction back.
 */
package kd.swc.hsas.formplugin.web.file;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsas.business.person.EmpPosInfoAndOrgRelCommonHelper;
import kd.swc.hsas.business.person.EmpPosInfoSyncHelper;
import kd.swc.hsas.business.person.PersonHelper;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsas.formplugin.web.basedata.person.EmpPosInfoEmbedPageControlEdit;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 员工任职明细内嵌页面
 */
public class EmpPosorgrelEmbedPageControlEdit extends AbstractFormPlugin {
    private static Log logger = LogFactory.getLog(EmpPosInfoEmbedPageControlEdit.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[] { "tbmain" });
    }

    /**
     * 控制判断是否仅显示员工任职，还是显示明细
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView formView = this.getView();
        IFormView parentFormView = formView.getParentView();
        // 新增操作
        if (SWCStringUtils.equals("hsas_empposorgrel_add", parentFormView.getEntityId())) {
            // The helper's add-new handling runs only when this page is embedded in the
            // hsas_empposorgrel_add host.
            EmpPosInfoAndOrgRelCommonHelper.addNewWhenViewStatus(formView);
        }
        // 新增是否嵌入任职关联单据明细标注
        Boolean isNoEmbed = (Boolean) formView.getFormShowParameter().getCustomParam("noembed");
        // 不展示任职关联单据明细
        if (null != isNoEmbed && isNoEmbed) {
            // noembed is set by EmpPosOrgRelViewPlugin, which shows the detail in its own
            // container, so only the divider is hidden here.
            formView.setVisible(Boolean.FALSE, new String[] { "divideline" });
        } else {
            // A null pk embeds the detail form with no record loaded; the save below looks this
            // child up through the empposinfoentflex key in the page cache.
            PersonHelper.asyncEmbedEmpPosinfoentFormView("empposinfoentflex",  "hsas_empposorgrelentry", null, formView,
                    (String) this.getView().getFormShowParameter().getCustomParam("personid"));
        }
        // Resets the changed flag after setup so that the initial values do not count as edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * 保存操作
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        switch (afterDoOperationEventArgs.getOperateKey()) {
            case "selfsave":
                OperationResult overallOpResult = afterDoOperationEventArgs.getOperationResult();
                // Every save in empPosOrgRelAndEntSave runs under this transaction handle, so a
                // rollback mark undoes all of them together.
                TXHandle txHandle = TX.required();
                try {
                    overallOpResult = this.empPosOrgRelAndEntSave();
                } catch (Exception error) {
                    logger.error("EmpPosInfoEmbedPageControlEdit.execute(..) error:" + error.getMessage());
                    // When the save throws, overallOpResult still refers to the event's own
                    // result, which is marked failed and given the exception message.
                    overallOpResult.setSuccess(false);
                    overallOpResult.setMessage(error.getMessage());
                    txHandle.markRollback();
                } finally {
                    // On failure, the errors gathered across all steps are added to the event's
                    // result and the transaction is marked for rollback.
                    if (!overallOpResult.isSuccess()) {
                        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
                        opResult.setSuccess(false);
                        for (IOperateInfo operateInfo : overallOpResult.getAllErrorOrValidateInfo()) {
                            opResult.addErrorInfo((OperateErrorInfo) operateInfo);
                        }
                        txHandle.markRollback();
                    }
                    // The handle is closed on every path, after any rollback mark.
                    txHandle.close();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 保存员工任职和员工任职子页面
     */
    private OperationResult empPosOrgRelAndEntSave() {
        IFormView formView = this.getView();
        IDataModel dataModel = this.getModel();
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // 员工任职id
        Long pkId = (Long) this.getModel().getValue("id");
        if (null == pkId || pkId.equals(0L)) {
            // 生成id
            pkId = ORM.create().genLongId("hsas_empposinfo");
        }
        // 获取员工任职数据
        DynamicObject empPosOrgRelDyobj = (DynamicObject) dataModel.getDataEntity();
        // 任职开始日期
        Object postStartDate = empPosOrgRelDyobj.get("posstartdate");
        // bsed takes the position start date; the same date is later written to the detail's bsed
        // as well.
        empPosOrgRelDyobj.set("bsed", postStartDate);
        // 查询员工信息中的：入职日期、参加工作日期
        DynamicObject personalInfoDyobj = EmpPosInfoSyncHelper.getPersonalInfoDyobj(empPosOrgRelDyobj.get("person.id"));
        // The join-company and service-start dates are copied only when a personal-info record is
        // found; otherwise the entity's values stay unchanged.
        if (null != personalInfoDyobj) {
            empPosOrgRelDyobj.set("joincompanydate", personalInfoDyobj.get("joincompanydate"));
            empPosOrgRelDyobj.set("beginservicedate", personalInfoDyobj.get("beginservicedate"));
        }
        // 保存员工任职
        OperationResult overallOpResult = formView.invokeOperation("empposinfosave");
        // 员工任职保存成功
        if (overallOpResult.isSuccess()) {
            // When no page id is cached under empposinfoentflex, only the position save runs, with
            // no detail save and no sync.
            String empPosOrgRelEntPageId = pageCache.get("empposinfoentflex", String.class);
            if (null != empPosOrgRelEntPageId) {
                // 获取员工任职关联单据明细的子页面表单
                IFormView childView = formView.getView(empPosOrgRelEntPageId);
                IFormController formController = childView.getService(IFormController.class);
                // 需要额外注册一次监听
                formController.registerListener();
                IDataModel empPosOrgRelEntModel = childView.getModel();
                // 设置员工任职关联单据明细数据到子页面
                empPosOrgRelEntModel.setValue("empposorgrel", empPosOrgRelDyobj.getLong("id"));
                // Person, position and start date are copied onto the detail from the position
                // entity that was just saved.
                empPosOrgRelEntModel.setValue("person", empPosOrgRelDyobj.get("person.id"));
                empPosOrgRelEntModel.setValue("position", empPosOrgRelDyobj.get("position.id"));
                empPosOrgRelEntModel.setValue("bsed", postStartDate);
                // 保存子页面
                OperationResult operationResult = childView.invokeOperation("empposinfosave");
                // Sync runs only after both saves succeed; a failed detail save merges its errors
                // and skips the sync.
                if (!operationResult.isSuccess()) {
                    // 保存失败，汇总错误信息
                    this.operationResultMsgSumUp(overallOpResult, operationResult);
                } else {
                    // 同步员工任职及明细数据
                    this.syncEmpPosInfoAndEnt(overallOpResult);
                }
            }
        }
        // Returns the position save's result, which carries any merged errors and the success pk
        // ids that the sync steps read.
        return overallOpResult;
    }

    /**
     * 同步员工任职及明细数据
     *
     * @param overallOpResult 汇总操作结果
     */
    private void syncEmpPosInfoAndEnt(OperationResult overallOpResult) {
        // syncEmpPosInfo must run first, because syncEmpPosInfoEnt reads empposorgrel.empposinfo,
        // which is written back during syncEmpPosInfo.
        OperationServiceImpl opImpl = new OperationServiceImpl();
        // 同步员工任职生效数据
        this.syncEmpPosInfo(overallOpResult, opImpl);
        // 同步员工任职生效流水
        this.syncEmpPosInfoEnt(overallOpResult, opImpl);
    }

    /**
     * 同步员工任职生效数据
     *
     * @param overallOpResult 汇总操作结果
     * @param opImpl 操作服务
     */
    private void syncEmpPosInfo(OperationResult overallOpResult, OperationServiceImpl opImpl) {
        // 保存成功的数据主键
        List<Object> successPkIds = overallOpResult.getSuccessPkIds();
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_empposorgrel");
        // 当前保存的数据
        DynamicObject[] dyobjs = serviceHelper.query(successPkIds.toArray());
        // 员工任职数据
        SWCDataServiceHelper empPosInfoService = new SWCDataServiceHelper("hsas_empposinfo");
        // 新增空数据
        DynamicObject empPosInfoDyobj = empPosInfoService.generateEmptyDynamicObject();
        // 存在已保存数据时，取第一条的数据
        if (!SWCArrayUtils.isEmpty(dyobjs)) {
            // Only the first saved record is copied; a new hsas_empposinfo id is generated and
            // stored in the position's empposinfo field to link the two.
            DynamicObject dyobj = dyobjs[0];
            // 获取字段名称
            List<String> fieldKeys = SWCSalaryFileServiceHelper.getEntityFields(dyobj);
            // 复制字段值到员工任职数据
            SWCSalaryFileServiceHelper.putCurrDyobjFieldIntoSyncDyobjField(dyobj, empPosInfoDyobj, fieldKeys);
            Long pkId = ORM.create().genLongId("hsas_empposinfo");
            empPosInfoDyobj.set("id", pkId);
            dyobj.set("empposinfo", pkId);
        }
        // 任职操作对象设置
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("primarycheck", "true");
        // 员工任职保存
        OperationResult operationResult = opImpl.localInvokeOperation("empposinfosave",
                new DynamicObject[] { empPosInfoDyobj }, operateOption);
        // If dyobjs is empty, the empty object is still submitted. The update that follows writes
        // the empposinfo link back to the position records regardless of this result.
        if (!operationResult.isSuccess()) {
            // 保存失败，汇总错误信息
            this.operationResultMsgSumUp(overallOpResult, operationResult);
        }
        // 回写员工任职关联数据
        serviceHelper.update(dyobjs);
    }

    /**
     * 同步员工任职生效流水
     *
     * @param overallOpResult 汇总操作结果
     * @param opImpl 操作服务
     */
    private void syncEmpPosInfoEnt(OperationResult overallOpResult, OperationServiceImpl opImpl) {
        // 保存成功的数据主键
        List<Object> successPkIds = overallOpResult.getSuccessPkIds();
        // 查询员工任职明细中所有字段
        List<String> fieldKeys = SWCSalaryFileServiceHelper.getEntityFields("hsas_empposorgrelentry");
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_empposorgrelentry");
        // Selects every detail row whose position is among the saved pk ids, reading all fields of
        // the detail entity.
        QFilter qFilter = new QFilter("empposorgrel.id", "in", successPkIds);
        // 当前保存的数据
        DynamicObject[] dyobjs = serviceHelper.query(String.join(",", fieldKeys), new QFilter[] { qFilter });
        SWCDataServiceHelper empPosInfoEntService = new SWCDataServiceHelper("hsas_empposinfoent");
        // 新增空数据
        DynamicObject empPosInfoEntDyobj = empPosInfoEntService.generateEmptyDynamicObject();
        // The list starts with one empty object that the loop fills for the first row, adding a
        // fresh object for each further row; 3 rows give 3 objects, and 0 rows leave one empty
        // object to save.
        List<DynamicObject> empPosInfoEntDyobjs = new ArrayList<>();
        empPosInfoEntDyobjs.add(empPosInfoEntDyobj);
        // 循环放入流水数据
        if (!SWCArrayUtils.isEmpty(dyobjs)) {
            for (int i = 0; i < dyobjs.length; i++) {
                DynamicObject dyobj = dyobjs[i];
                if (i > 0) {
                    empPosInfoEntDyobj = empPosInfoEntService.generateEmptyDynamicObject();
                    empPosInfoEntDyobjs.add(empPosInfoEntDyobj);
                }
                SWCSalaryFileServiceHelper.putCurrDyobjFieldIntoSyncDyobjField(dyobj, empPosInfoEntDyobj, fieldKeys);
                // empposinfo comes from the parent position that syncEmpPosInfo just updated;
                // position and person are set explicitly after the field copy.
                empPosInfoEntDyobj.set("empposinfo", dyobj.get("empposorgrel.empposinfo"));
                empPosInfoEntDyobj.set("position", dyobj.get("empposorgrel.position"));
                empPosInfoEntDyobj.set("person", dyobj.getDynamicObject("person"));
            }
        }
        // 员工任职流水保存
        OperationResult operationResult = opImpl.localInvokeOperation("empposinfosave",
                empPosInfoEntDyobjs.toArray(new DynamicObject[0]), null);
        // This save passes no operate options, unlike the empposinfo save, which sets
        // primarycheck.
        if (!operationResult.isSuccess()) {
            // 保存失败，汇总错误信息
            this.operationResultMsgSumUp(overallOpResult, operationResult);
        }
    }

    /**
     * 汇总错误信息并标记为失败
     *
     * @param overvalidateOperationResult 汇总操作结果
     * @param operationResult 当前操作结果
     */
    private void operationResultMsgSumUp(OperationResult overvalidateOperationResult, OperationResult operationResult) {
        // Each error is cast to OperateErrorInfo, and the summed result is marked failed even when
        // the error list is empty.
        List<IOperateInfo> opErrors = operationResult.getAllErrorOrValidateInfo();
        for (IOperateInfo opError : opErrors) {
            overvalidateOperationResult.addErrorInfo((OperateErrorInfo) opError);
        }
        overvalidateOperationResult.setSuccess(false);
    }
}
