/*
 * Drives the embedded edit page for an employment history record (任职经历) and its sub-record. When
 * the parent page is the add page, it opens the sub-record form inside the empposinfoentflex
 * container and caches that form's page id; the save handler later reads that id back to reach the
 * child view. On selfsave it saves the main record, then fills the child model from it and saves
 * that too, inside one transaction that is rolled back if either save fails. It also restricts the
 * admin org and position pickers to orgs the user holds permission on.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import java.util.EventObject;
import java.util.Optional;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.ORM;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;
import kd.swc.hsas.business.person.EmpPosInfoAndOrgRelCommonHelper;
import kd.swc.hsas.business.person.EmpPosInfoSyncHelper;
import kd.swc.hsas.business.person.PersonHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCPermUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 任职经历编辑页面控制插件
 *
 */
public class EmpPosInfoEmbedPageControlEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static Log logger = LogFactory.getLog(EmpPosInfoEmbedPageControlEdit.class);

    /**
     * Embedding runs only when the parent page's entity is hsas_empposinfo_add, with the
     * sub-record key taken from the empposinfoentid custom param. The noembed param hides the
     * divider. dataChanged is reset last so these setup steps do not leave the page marked as
     * edited.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView formView = getView();
        IFormView parentFormView = formView.getParentView();
        if (SWCStringUtils.equals("hsas_empposinfo_add", parentFormView.getEntityId())) {
            EmpPosInfoAndOrgRelCommonHelper.addNewWhenViewStatus(formView);
            Object empPosInfoEntId = formView.getFormShowParameter().getCustomParam("empposinfoentid");
            asyncEmbedEmpPosInfoEntFormView("empposinfoentflex", "hsas_empposinfoent", empPosInfoEntId, formView);
        }
        Boolean isNoEmbed = (Boolean) formView.getFormShowParameter().getCustomParam("noembed");
        // noembed may be absent, so a null Boolean is treated as false instead of being unboxed.
        if (null != isNoEmbed && isNoEmbed) {
            formView.setVisible(Boolean.FALSE, new String[]{"divideline"});
        }
        this.getModel().setDataChanged(false);
    }

    /**
     * 异步嵌入任职经历子表表单视图
     */
    private void asyncEmbedEmpPosInfoEntFormView(String flexKey, String entityId, Object pkId, IFormView formView) {
        // The child form opens in ADDNEW status inside the container named by flexKey, with pkId
        // as its primary key, and is sent to the client.
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(flexKey);
        showParameter.setSendToClient(true);
        showParameter.setFormId(entityId);
        showParameter.setPkId(pkId);
        showParameter.setStatus(OperationStatus.ADDNEW);

        // 将人员id传递给嵌入的子表页面
        String personId = (String) this.getView().getFormShowParameter().getCustomParam("personid");
        showParameter.setCustomParam("personid", personId);
        formView.showForm(showParameter);
        // The child page id is cached under empposinfoentflex, the key empPosInfoAndEntSave reads;
        // without this entry only the main record is saved.
        SWCPageCache pageCache = new SWCPageCache(formView);
        pageCache.put("empposinfoentflex", showParameter.getPageId());
    }

    /**
     * Only the selfsave operation is handled. Both saves run inside TX.required(); a failed
     * combined result or any exception marks the transaction for rollback. The errors are then
     * copied into the framework's own result so the page reports the failure.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "selfsave":
                // Starts as the framework's result so the catch and finally blocks still have a
                // non-null result if the save throws before returning.
                OperationResult overallOpResult = afterDoOperationEventArgs.getOperationResult();
                TXHandle txHandle = TX.required();
                try {
                    overallOpResult = empPosInfoAndEntSave();
                    if (!overallOpResult.isSuccess()) {
                        txHandle.markRollback();
                    }
                } catch (Exception error) {
                    logger.error("EmpPosInfoEmbedPageControlEdit.execute(..) error:" + error.getMessage());
                    // Marking the result failed sends the finally block down its failure path.
                    overallOpResult.setSuccess(false);
                    txHandle.markRollback();
                } finally {
                    if (!overallOpResult.isSuccess()) {
                        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
                        opResult.setSuccess(false);
                        // Error and validation entries from the combined save are copied into the
                        // framework result, which the page shows.
                        for (IOperateInfo operateInfo : overallOpResult.getAllErrorOrValidateInfo()) {
                            opResult.addErrorInfo((OperateErrorInfo) operateInfo);
                        }
                        txHandle.markRollback();
                    }
                    // close runs on both paths, ending the transaction whether it commits or rolls
                    // back.
                    txHandle.close();
                }
                break;
        }
    }

    /**
     * 任职经历和任职经历子表的保存
     */
    private OperationResult empPosInfoAndEntSave() {
        // The main record is saved through empposinfosave first. Only if that succeeds and a child
        // page id is cached is the child model filled from the saved record and saved. Its result
        // is merged into the first, so one result covers both saves.
        IFormView formView = this.getView();
        IDataModel dataModel = this.getModel();
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        Long pkId = (Long) this.getModel().getValue("id");
        if (null == pkId || pkId.equals(0L)) {
            pkId = ORM.create().genLongId("hsas_empposinfo");
        }
        DynamicObject empPosInfoDyobj = dataModel.getDataEntity();
        Object postStartDate = empPosInfoDyobj.get("posstartdate");
        // bsed is given the position start date, and the same date is later written to the child's
        // bsed, so all three carry one value.
        empPosInfoDyobj.set("bsed", postStartDate);
        // Join-company and begin-service dates are copied from the person's personal info only
        // when the helper returns it; otherwise the record keeps its own values.
        DynamicObject personalInfoDyobj = EmpPosInfoSyncHelper.getPersonalInfoDyobj(empPosInfoDyobj.get("person.id"));
        if (null != personalInfoDyobj) {
            empPosInfoDyobj.set("joincompanydate", personalInfoDyobj.get("joincompanydate"));
            empPosInfoDyobj.set("beginservicedate", personalInfoDyobj.get("beginservicedate"));
        }
        // 保存任职经历
        OperationResult operationResult = formView.invokeOperation("empposinfosave");
        if (operationResult.isSuccess()) {
            // Null when beforeBindData did not embed the child form, for example under a view-page
            // parent.
            String empPoisInfoEntPageId = pageCache.get("empposinfoentflex", String.class);
            if (null != empPoisInfoEntPageId) {
                IFormView childView = formView.getView(empPoisInfoEntPageId);
                IFormController formController = (IFormController) childView.getService(IFormController.class);
                // Listeners are registered on the child controller before its model is written.
                formController.registerListener();
                IDataModel empPosInfoEntModel = childView.getModel();
                empPosInfoEntModel.setValue("position", empPosInfoDyobj.get("position.id"));
                empPosInfoEntModel.setValue("person", empPosInfoDyobj.get("person.id"));
                // Links the sub-record to the main record by the id read after the main save.
                empPosInfoEntModel.setValue("empposinfo", empPosInfoDyobj.get("id"));
                empPosInfoEntModel.setValue("bsed", postStartDate);
                // 保存任职经历子表
                OperationResult empPosInfoEntOr = childView.invokeOperation("empposinfosave");
                PersonHelper.assembleOperationResult(operationResult, empPosInfoEntOr);
            }
        }
        return operationResult;
    }

    /**
     * The F7 listeners are attached only when the parent page is the add or view page, so the
     * pickers are filtered by this plugin under those parents only.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        IFormView formView = this.getView();
        IFormView parentFormView = formView.getParentView();

        if ("hsas_empposinfo_add".equals(parentFormView.getEntityId()) || "hsas_empposinfo_view".equals(parentFormView.getEntityId())) {
            BasedataEdit adminorg = getControl("adminorg");
            BasedataEdit position = getControl("position");
            adminorg.addBeforeF7SelectListener(this);
            position.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Both pickers get the same custom list: admin orgs on which the user holds the permission
     * item for hsas_empposinfo. The item comes from the permission custom param, falling back to a
     * fixed default when that param is absent.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String property = evt.getProperty().getName();
        switch (property) {
            case "adminorg":
            case "position":
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                String permission = Optional.ofNullable(formShowParameter.getCustomParam("permission")).map(Object::toString)
                        .orElse("47150e89000000ac");
                HRPermUtil.setAdminOrgF7CustomPermList(evt, SWCPermUtils.getAllPermAdminOrgs("/UHMBBGZQ65X", "hsas_empposinfo", permission, true));
                break;
            default:
                break;
        }
    }
}
