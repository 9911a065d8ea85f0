/*
 * Shows a person's position-info record and its attached entry record as two read-only forms
 * embedded in containers of this view. beforeBindData reads the record id, a status and a person
 * id from the show parameters, runs a salary-parameter check for the person, and calls
 * embedFormView for the main record and, via getEmpPosInfoEntId, for the entry record that points
 * at it. Each embedded page id is cached under its container key, and buttons on the embedded
 * forms are hidden by status and check result. On close the advanced container is collapsed and
 * true is returned to the parent.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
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
 * @Description 职务信息查看插件
 */
public class EmpPosInfoViewPlugin extends AbstractFormPlugin {
	
	@Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView formView = this.getView();
        SWCPageCache pageCache = new SWCPageCache(formView);

        Long empPosInfoId = (Long) formView.getFormShowParameter().getCustomParam("empposinfoid");
        String status = (String) formView.getFormShowParameter().getCustomParam("status");
        CheckResult checkResult = PersonSalaryParamCheckHelper
                .getCheckResult((String) getView().getFormShowParameter().getCustomParam("personid"));

        // A null or zero id embeds nothing for the main record, and getEmpPosInfoEntId then
        // returns null, so the entry form is skipped as well.
        if (null != empPosInfoId && !empPosInfoId.equals(0L)) {
            String pageId = this.embedFormView("empposinfoflex", "hsas_empposinfo", empPosInfoId, pageCache);
            // Status "C" hides modify, save and cancel on the embedded form.
            if (SWCStringUtils.equals(status, "C")) {
                PersonHelper.setEmbedFormViewBtnVisible(formView, pageId, new String[] {"advbar_modify", "advbar_save", "advbar_cancel"});
            }

            // A failed check also hides modify and modify-after-audit, whatever the status.
            if (!checkResult.isPass()) {
                PersonHelper.setEmbedFormViewBtnVisible(formView, pageId, new String[] {"advbar_modify", "advbar_modifyafteraudit"});
            }
        }

        Long empPosInfoEntId = this.getEmpPosInfoEntId(empPosInfoId);
        if (null != empPosInfoEntId && !empPosInfoEntId.equals(0L)) {
            String pageId = this.embedFormView("empposinfoentflex", "hsas_empposinfoent", empPosInfoEntId, pageCache);
            if (SWCStringUtils.equals(status, "C")) {
                PersonHelper.setEmbedFormViewBtnVisible(formView, pageId, new String[] {"advbar_modify", "advbar_save", "advbar_cancel"});
            } else {
                PersonHelper.setEmbedFormViewBtnVisible(formView, pageId, new String[] {"bsed"});
            }
            if (!checkResult.isPass()) {
                PersonHelper.setEmbedFormViewBtnVisible(formView, pageId, new String[] {"advbar_modify", "advbar_modifyafteraudit"});
            }
        }

        // The check message is shown once, after both forms have been handled.
        if (!checkResult.isPass()) {
            this.getView().showTipNotification(checkResult.getMessage());
        }
    }

    /**
    * @Description 获取附属信息ID
    * @param empPosInfoId
    * @return Long
    */
    private Long getEmpPosInfoEntId(Long empPosInfoId) {
        Long empPosInfoEntId = null;
        if (null != empPosInfoId && !empPosInfoId.equals(0L)) {

            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_empposinfoent");
            QFilter qFilter = new QFilter("empposinfo.id", "=", empPosInfoId);
            // If no entry record points at the main record, the id stays null and the entry form
            // is not shown.
            DynamicObject empPosInfoEntDyobj = serviceHelper.queryOne("id", new QFilter[] {qFilter});
            if (null != empPosInfoEntDyobj) {
                empPosInfoEntId = empPosInfoEntDyobj.getLong("id");
            }

        }
        return empPosInfoEntId;
    }

    /**
    * @Description 嵌入子界面
    * @param flexKey
    * @param entityId 嵌入界面实体标示
    * @param pkId
    * @param pageCache
    * @return String
    */
    private String embedFormView(String flexKey, String entityId, Object pkId, SWCPageCache pageCache) {
        BaseShowParameter showParameter = new BaseShowParameter();
        // Opening InContainer with the flex key as target places the form inside that container of
        // this view, not in a new window.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(flexKey);
        showParameter.setFormId(entityId);
        showParameter.setStatus(OperationStatus.VIEW);
        String personId = (String) getView().getFormShowParameter().getCustomParam("personid");
        showParameter.setCustomParam("personid", personId);
        // The page id is stored under the container key so that code holding this view's page
        // cache can find the embedded page by that key.
        pageCache.put(flexKey, showParameter.getPageId());
        showParameter.setCustomParam("permission", "0=KX5+QZ1JI/");
        if (SWCStringUtils.equals(entityId, "hsas_empposinfo")) {
            // Only the main record form gets the "noembed" flag.
            showParameter.setCustomParam("noembed", Boolean.TRUE);
        }

        // With a null pkId no record key is set on the show parameter.
        if (null != pkId) {
            showParameter.setPkId(pkId);
        }

        this.getView().showForm(showParameter);

        // Returns the same page id that was cached above, so the caller can change buttons on the
        // embedded form.
        return showParameter.getPageId();
    }
	
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		PersonHelper.setAdvConCollapse(this.getView());
		this.getView().returnDataToParent(Boolean.TRUE);
	}
}
