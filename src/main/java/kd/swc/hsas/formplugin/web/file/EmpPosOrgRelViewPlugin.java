/*
 * Shows one employee position record read-only inside two flex containers. beforeBindData embeds
 * the position form and, when a linked detail entry is found, the detail form. Each embedded form
 * receives the person and salary-file ids, and its page id is cached under its container key. The
 * detail id comes from querying hsas_empposorgrelentry for an entry whose empposorgrel points at
 * the position id. When the person's salary-plan check fails, a warning is shown and the
 * modify-button keys of each embedded page are passed to PersonHelper. On close, the query
 * conditions are collapsed and the parent is refreshed.
 */
package kd.swc.hsas.formplugin.web.file;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.person.PersonHelper;
import kd.swc.hsas.business.person.PersonSalaryParamCheckHelper;
import kd.swc.hsbp.business.dto.checkresult.CheckResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * The custom params are cast directly: empposorgrelid must hold a Long, and personid and
 * salaryfileid must hold Strings, or the casts throw ClassCastException.
 */
public class EmpPosOrgRelViewPlugin extends AbstractFormPlugin {

    /**
     * 设置任职信息flex展示任职信息明细表单、关联单据明细flex展示关联单据明细表单
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView formView = this.getView();
        SWCPageCache pageCache = new SWCPageCache(formView);
        // 取出任职信息id
        Long epmPosOrgRelId = (Long) formView.getFormShowParameter().getCustomParam("empposorgrelid");
        // 任职信息非空
        if (null != epmPosOrgRelId && !epmPosOrgRelId.equals(0L)) {
            // Null and zero both mean there is no position record, so nothing is embedded here and
            // the detail lookup below also returns null.
            embedFormView("empposinfoflex", "hsas_empposorgrel", epmPosOrgRelId, pageCache);
        }
        // 查询员工任职关联单据id
        Long epmPosOrgRelEntId = this.empPosOrgRelEntId(epmPosOrgRelId);
        // 任职关联单据明细非空
        if (null != epmPosOrgRelEntId && !epmPosOrgRelEntId.equals(0L)) {
            embedFormView("empposinfoentflex", "hsas_empposorgrelentry", epmPosOrgRelEntId, pageCache);
        }

        // 薪资方案检查不通过时，提示此处不能编辑任职
        CheckResult checkResult = PersonSalaryParamCheckHelper.getCheckResult(this.getView().getParentView().getParentView().getParentView()
                .getModel().getDataEntity().getDynamicObject("person").getString("id"));
        // The person id is read from the model three parent views up, so this form expects to be
        // nested that deep under the form holding the person field.
        if (!checkResult.isPass()) {
            StringBuilder sb = new StringBuilder(checkResult.getMessage());
            // Drops the last character of the check message before appending the suffix, which
            // begins with a comma; for example "X failed." becomes "X failed" followed by the
            // suffix.
            sb.deleteCharAt(sb.length() - 1);
            sb.append(ResManager.loadKDString(",此处不能编辑任职。", "EmpPosOrgRelViewPlugin_1", "swc-hsas-formplugin"));
            this.getView().showTipNotification(sb.toString());
        }
    }

    /**
     * 员工任职关联单据明细id
     *
     * @param epmPosOrgRelId 员工任职id
     */
    private Long empPosOrgRelEntId(Long epmPosOrgRelId) {
        Long empPosOrgRelEntId = null;
        // Returns null without querying when there is no position id, and the caller treats that
        // the same as a missing entry.
        if (null == epmPosOrgRelId || epmPosOrgRelId.equals(0L)) {
            return empPosOrgRelEntId;
        }
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_empposorgrelentry");
        QFilter qFilter = new QFilter("empposorgrel.id", "=", epmPosOrgRelId);
        // Only the id column is read, and a null result leaves the method returning null.
        DynamicObject empPosOrgRelEntDyobj = serviceHelper.queryOne("id", new QFilter[] { qFilter });
        if (null != empPosOrgRelEntDyobj) {
            empPosOrgRelEntId = empPosOrgRelEntDyobj.getLong("id");
        }
        return empPosOrgRelEntId;
    }

    /**
     * 通过flex嵌入表单页面
     *
     * @param flexKey
     *            容器标识
     * @param entityId
     *            嵌入表单标识
     * @param pkId
     *            嵌入表单数据主键
     */
    private void embedFormView(String flexKey, String entityId, Object pkId, SWCPageCache pageCache) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(flexKey);
        showParameter.setFormId(entityId);
        showParameter.setStatus(OperationStatus.VIEW);
        // 传递人员信息id
        String personId = (String) this.getView().getFormShowParameter().getCustomParam("personid");
        showParameter.setCustomParam("personid", personId);
        // 传递薪资档案id
        String salaryFileId = (String) this.getView().getFormShowParameter().getCustomParam("salaryfileid");
        if (null != salaryFileId) {
            showParameter.setCustomParam("salaryfileid", salaryFileId);
        }
        // Caches the embedded page id under its container key, which is how other handlers later
        // find the child view through SWCPageCache.
        pageCache.put(flexKey, showParameter.getPageId());
        // 内嵌员工任职操作标志
        if (SWCStringUtils.equals(entityId, "hsas_empposorgrel")) {
            // EmpPosorgrelEmbedPageControlEdit reads noembed and then hides its divider instead of
            // embedding its own detail page, since the detail gets its own container here.
            showParameter.setCustomParam("noembed", Boolean.TRUE);
        }
        if (null != pkId) {
            showParameter.setPkId(pkId);
        }
        this.getView().showForm(showParameter);

        // 薪资方案检查不通过时，处理嵌入页面的修改按钮
        if (!PersonSalaryParamCheckHelper.getCheckResult(personId).isPass()) {
            // Uses the page id of the form just shown; the salary check runs again for each
            // embedded form, this time with the personid custom param.
            PersonHelper.setEmbedFormViewBtnVisible(this.getView(), showParameter.getPageId(),
                    new String[] { "advbar_modify", "advbar_modifyafteraudit" });
        }
    }

    /**
     * 关闭前折叠查询条件并刷新父页面
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        IFormView view = this.getView();
        IFormView parentView = this.getView().getParentView();
        // 折叠查询条件，刷新列表
        PersonHelper.setAdvConCollapse(view);
        // Refreshing the parent and then calling sendFormAction on it is the same pairing used
        // after a successful save in EmpPosorgrelAddNewPlugin.
        parentView.invokeOperation("refresh");
        view.sendFormAction(parentView);
    }
}
