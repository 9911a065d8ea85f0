/*
 * Form plugin for a sub-page that edits one common-field record tied to a salary file and is shown
 * inside a parent salary-file view. The parent passes the salary file id and status as custom
 * parameters. afterCreateNewData copies the id into the salaryfile field, and beforeDoOperation
 * uses both parameters to block work on abandoned files and duplicate inserts. opButtonControl
 * runs on bind and after each successful save, and sets toolbar visibility from the record's own
 * status field. The cancel button either returns a saved record to view mode or replaces the
 * sub-page with an empty page and drops its entry from the parent's cached pageids map.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.salaryfile.SalaryFileStatusHelper;
import kd.swc.hsas.common.utils.SalaryFileUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 *  <p>薪资档案-常用字段子页面表单插件</p>
 *
 */
public class SalaryFileCommonSetFileIdEdit extends SWCDataBaseEdit {

    /**
     * Toolbar item keys under advtoolbar; opButtonControl switches them between the pre-audit set
     * (modify, save, cancel) and the after-audit set (modify after audit, save after audit, cancel
     * after audit, view history).
     */
    private static final String ADVBAR_MODIFY = "advbar_modify";
    private static final String ADVBAR_SAVE = "advbar_save";
    private static final String ADVBAR_CANCEL = "advbar_cancel";
    private static final String ADVBAR_MODIFY_AFTER_AUDIT = "advbar_modifyafteraudit";
    private static final String ADVBAR_VIEWHIS = "advbar_viewhis";
    private static final String ADVBAR_SAVE_AFTER_AUDIT = "advbar_saveafteraudit";
    private static final String ADVBAR_CANCEL_AFTER_AUDIT = "advbar_cancelafteraudit";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 添加工具栏的项点击监听
        this.addItemClickListeners(new String[] { "advtoolbar" });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView parentView = getView().getParentView();
        // Only a view opened inside a parent gets the salaryfileid parameter, so a standalone open
        // leaves the salaryfile field empty; the id arrives as a String and is set directly as the
        // field value.
        if (null != parentView) {
            String salaryFileId = (String)this.getView().getFormShowParameter().getCustomParam("salaryfileid");
            this.getModel().setValue("salaryfile",salaryFileId);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        opButtonControl();
    }

    /**
     *  <p>根据数据状态控制按钮可见性</p>
     */
    private void opButtonControl() {
        // Status C or D shows the after-audit modify and history buttons. E hides every edit
        // button and leaves only history. Any other non-empty value, such as the A set after a
        // failed save, shows only the plain modify button. An empty status leaves visibility
        // unchanged.
        String status = getModel().getDataEntity().getString("status");
        if (!SWCStringUtils.isEmpty(status)) {
            switch (status) {
            case "C":
            case "D":
                getView().setVisible(Boolean.FALSE, new String[]{ADVBAR_MODIFY, ADVBAR_SAVE, ADVBAR_CANCEL});
                getView().setVisible(Boolean.TRUE, new String[]{ADVBAR_MODIFY_AFTER_AUDIT, ADVBAR_VIEWHIS});
                break;
            case "E":
                getView().setVisible(Boolean.FALSE, new String[]{ADVBAR_MODIFY_AFTER_AUDIT, ADVBAR_MODIFY, ADVBAR_SAVE, ADVBAR_CANCEL});
                getView().setVisible(Boolean.TRUE, new String[]{ADVBAR_VIEWHIS});
                break;
            default:
                getView().setVisible(Boolean.FALSE, new String[]{ADVBAR_MODIFY_AFTER_AUDIT,ADVBAR_SAVE_AFTER_AUDIT,ADVBAR_CANCEL_AFTER_AUDIT, ADVBAR_VIEWHIS});
                getView().setVisible(Boolean.TRUE, new String[]{ADVBAR_MODIFY});
                break;
            }
        }
    }

    /**
     *  <p>操作执行前进行前端校验
     *     1 档案已废弃时取消操作并提示
     *     2 新增保存时，若已存在该薪资档案的记录则提示并取消保存</p>
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Status and salaryfileid are read from the parent's custom parameters, not the model, and
        // salaryfileid must be a numeric string for parseLong to succeed before any check runs.
        String status = (String)this.getView().getFormShowParameter().getCustomParam("status");
        long id = Long.parseLong((String)this.getView().getFormShowParameter().getCustomParam("salaryfileid"));
        FormOperate oprete = (FormOperate)args.getSource();
        // save only checks for duplicates. formsave first checks for abandonment and then for
        // duplicates, and both checks run even if the first has already cancelled. edit and the
        // two after-audit operations only check for abandonment. Other keys pass unchanged.
        switch(oprete.getOperateKey()) {
            case "save":
                saveValidate(status, args);
                break;
            case "formsave":
                validateStatusAndShowTips(args, id);
                saveValidate(status, args);
                break;
            case "edit":
            case "modifyafteraudit":
            case "saveafteraudit":
                validateStatusAndShowTips(args, id);
                break;
            default:
        }
    }

    /**
     *  通过薪资档案id查询档案状态，若为已废弃，则取消操作且展示提示信息
     * @param args 操作执行前事件对象
     * @param id 页面对应薪资档案id
     */
    private void validateStatusAndShowTips(BeforeDoOperationEventArgs args, long id) {
        // The tip and refresh are issued on the parent view, and sendFormAction sends those parent
        // commands out with this sub-page's response, so the parent reloads and shows the message.
        if (SalaryFileStatusHelper.validateIsAbandonBySalaryFile(id)) {
            args.setCancel(true);
            getView().getParentView().showTipNotification(ResManager.loadKDString("该档案已废弃，不能操作","SalaryFileCommonSetFileIdEdit_1", "swc-hsas-formplugin",new Object[0]));
            getView().getParentView().invokeOperation("refresh");
            getView().sendFormAction(getView().getParentView());
        }
    }

    /**
     *
     * @param status   页面传入的档案状态
     */
    private void saveValidate(String status, BeforeDoOperationEventArgs args) {
        OperationStatus operationStatus =  this.getView().getFormShowParameter().getStatus();

        // The duplicate check applies only to new records. If a record already saved for the same
        // salary file exists, another user inserted it meanwhile, so the save is cancelled with an
        // error.
        if (operationStatus.compareTo(OperationStatus.ADDNEW)==0) {
            Object salaryFile = this.getModel().getValue("salaryfile");
            if (null != salaryFile){
                SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(this.getView().getEntityId());
                // The match is on salaryfile.id within the form's own entity (getEntityId), so the
                // check keeps one record per salary file in whichever entity this sub-page edits.
                QFilter qFilter = new QFilter("salaryfile.id","=", ((DynamicObject) salaryFile).get("id"));
                boolean isExist = serviceHelper.isExists(new QFilter[]{qFilter});
                if (isExist) {
                    this.getView().showErrorNotification(ResManager.loadKDString("在您添加该记录期间，另一个用户也添加并保存了，因此该记录不会进行保存，请先退出和确认是否还需要修改。",
                            "SalaryFileCommonSetFileIdEdit_0", "swc-hsas-formplugin",new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        }
        // Runs for every save not cancelled above: a parent status of C or D sets the record
        // status to C, and other statuses leave it as it is.
        if (SWCStringUtils.equals(status, "C") ||SWCStringUtils.equals(status, "D")) {
            getModel().setValue("status", "C");
        }
    }

    /**
     *  <p>保存后对表单状态进行控制</p>
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        switch (args.getOperateKey()) {
            case "save":
            case "formsave":
                OperationResult operationResult = args.getOperationResult();
                // A null result does nothing. On success the buttons are recomputed from the saved
                // status. On failure the status is reset to A, so the next opButtonControl call
                // takes its default branch.
                if(null != operationResult){
                    if (operationResult.isSuccess()) {
                        opButtonControl();
                    } else {
                        // 保存失败，重置状态
                        String status = "A";
                        this.getModel().setValue("status",status);
                    }
                }
            default:
        }
    }

    /**
     * <p>[取消] 操作：
     *    1 已有数据时，设置表单为查看状态并刷新；
     *    2 否则在主体页面插入空白页面</p>
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // The id is read as a string, so an unsaved record yields "0", which routes cancel to
        // insertNullPage.
        Object pkId = this.getModel().getDataEntity().getString("id");
        switch(itemKey) {
            case "advbar_cancel":
                if(pkId != null && !"0".equals(pkId)){
                    //设置表单为查看状态并刷新
                    getView().setStatus(OperationStatus.VIEW);
                    getView().invokeOperation("refresh");
                } else {
                    //插入空白页面
                    insertNullPage();
                }
                break;
            default:
        }
    }

    /**
     * 插入 空白页面到主体页面
     */
    private void insertNullPage() {
        // The sub-page's entity id serves as its page number, which SalaryFileUtils maps to the
        // parent's flex container holding this sub-page; hsas_nullpage is shown into that same
        // container.
        String pageNumber = getView().getEntityId();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(SalaryFileUtils.getFlexByPageNumber(pageNumber));
        showParameter.setFormId("hsas_nullpage");
        // The current page's custom parameter map is extended in place with pageNumber and
        // targetFlex and handed to the empty page, so the empty page also carries the existing
        // parameters such as salaryfileid.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        customParams.put("pageNumber", pageNumber);
        customParams.put("targetFlex", SalaryFileUtils.getFlexByPageNumber(pageNumber));
        showParameter.setCustomParams(customParams);
        // 获得主体form 页面，对pageids 属性进行更新
        IFormView parentView = getView().getParentView();
        parentView.showForm(showParameter);
        // The parent's page cache keeps a pageids map keyed by page number; this page's key is
        // removed and the map is stored again, because the copy read from the cache only takes
        // effect once it is put back.
        SWCPageCache pageCache = new SWCPageCache(parentView);
        Map<String, String> pageIds = (Map<String, String>)pageCache.get("pageids", Map.class);
        pageIds.remove(pageNumber);
        pageCache.remove("pageids");
        pageCache.put("pageids", pageIds);
        // Sends the showForm command issued on the parent to the client with this response.
        getView().sendFormAction(parentView);
    }

}
