/*
 * Backs the dialog for re-sending salary slips that were recalled or became invalid. The user
 * either reuses the last salary slip view or picks a new one. Parameters from the opening form
 * (country, task lists, encryption settings, flags) are copied into the model in beforeBindData,
 * and the view lookup is filtered to the passed country. The radio choice toggles whether the
 * view, caption and remark fields can be edited. On release, a single record goes through
 * PaySalarySlipHelper's confirmation, while a batch returns the settings to the parent and closes;
 * any other close reports isOk false through a page-cache flag.
 */
package kd.swc.hsas.formplugin.web.cal.salarypay;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.PaySalarySlipHelper;
import kd.swc.hsas.common.enums.PayStateEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 工资薪资投放
 * 
 *
 */
public class SalarySlipRepeatPayEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {
    /**
     * Radio group values: "1" reuses the previous view and "2" lets the user choose a new one.
     */
    private static final String USE_LAST_VIEW = "1";
    private static final String USE_NEW_VIEW = "2";
    /**
     * Operation key that beforeDoOperation treats as the release confirmation.
     */
    private static final String BTN_OK = "donothing_release";    
    private static final String KEY_SALARYVIEW="salaryview";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Hooks beforeF7Select so the view lookup is filtered before it opens.
        BasedataEdit view = (BasedataEdit) this.getControl(KEY_SALARYVIEW);
        view.addBeforeF7SelectListener(this);
    }
    
    /**
     * 侦听F7窗口打开前事件
     * 
     * @param arg - 输入参数
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        String fieldKey = arg.getProperty().getName();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String countryId = (String) formShowParameter.getCustomParam("countryId");
        // Only the salary view lookup is narrowed, to views whose country.id equals the countryId
        // custom parameter; other fields open unfiltered.
        switch (fieldKey) {
            case KEY_SALARYVIEW:
                ListShowParameter param = (ListShowParameter) arg.getFormShowParameter();
                param.getListFilterParameter().setFilter(new QFilter("country.id", "=", countryId));
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // The text depends on isone: a single selected record, or a batch in which only the
        // recalled or invalid records qualify. The isone parameter is unboxed, so the caller must
        // supply it.
        Label label = (Label) this.getControl("labelap");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        boolean isOne = (boolean) formShowParameter.getCustomParam("isone");
        if (isOne) {
            label.setText(
                ResManager.loadKDString("您所选择的数据发布的工资条已回收/已失效，将进行重发。重发时：", "SalarySlipViewChangeEdit_0",
                    "swc-hsas-formplugin", new Object[0]));
        } else {
            label.setText(
                ResManager.loadKDString("您所选择的数据中符合条件的仅有工资条已回收/已失效的数据，将进行重发。重发时：", "SalarySlipViewChangeEdit_3",
                    "swc-hsas-formplugin", new Object[0]));
        }
        List<Long> releaseList = (List<Long>) formShowParameter.getCustomParam("caltasklist");
        String encryptLevel = (String) formShowParameter.getCustomParam("encryptlevel");
        String encryptType = (String) formShowParameter.getCustomParam("encrypttype");
        List<Long> unPayList = (List<Long>) formShowParameter.getCustomParam("unPayList");
        boolean isCalTable = (boolean) formShowParameter.getCustomParam("iscaltable");
        String payedlock = (String) formShowParameter.getCustomParam("payedlock");
        // View, caption and remark start disabled, which matches reusing the last view; choosing
        // option "2" enables them.
        this.getView().setEnable(Boolean.FALSE, KEY_SALARYVIEW, "caption", "remark");
        this.getModel().setValue("encryptlevel", encryptLevel);
        this.getModel().setValue("encrypttype", encryptType);
        // Lists are stored as their toString text, for example [101, 102]; a null list leaves the
        // field null.
        this.getModel().setValue("caltasklist", releaseList != null ? releaseList.toString() : null);
        this.getModel().setValue("callist", unPayList != null ? unPayList.toString() : null);
        this.getModel().setValue("iscaltable", isCalTable);
        this.getModel().setValue("payedlock", payedlock);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (KEY_SALARYVIEW.equals(name)) {
            DynamicObject salaryView = (DynamicObject) this.getModel().getValue(name);
            // The helper fills the dependent fields from the selected view.
            PaySalarySlipHelper.setSalaryViewValue(getView(), getModel(), salaryView);
        }
        if ("radiogroupfield".equals(name)) {
            // Only the new value of the first change set is read.
            String value = (String) e.getChangeSet()[0].getNewValue();
            if (USE_LAST_VIEW.equals(value)) {
                // Switching back to the last view clears and locks the fields, so values entered
                // for a new view are not carried into the release.
                this.getModel().setValue(KEY_SALARYVIEW, "");
                this.getModel().setValue("caption", "");
                this.getModel().setValue("remark", "");
                this.getView().setEnable(Boolean.FALSE, KEY_SALARYVIEW, "caption", "remark");
            } else if (USE_NEW_VIEW.equals(value)) {
                this.getView().setEnable(Boolean.TRUE, KEY_SALARYVIEW, "caption", "remark");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate) e.getSource();
        String operateKey = formOperate.getOperateKey();

        switch (operateKey) {
        // 再次确认发布
            case BTN_OK:
                boolean isLegal = true;
                // The radio value is copied into useview, so the helper calls and the returned
                // data see which option was chosen.
                String radioValue = this.getModel().getDataEntity().getString("radiogroupfield");
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                boolean isOne = (boolean) formShowParameter.getCustomParam("isone");
                this.getModel().setValue("useview", radioValue);
                // 使用新视图
                if (USE_NEW_VIEW.equals(radioValue)) {
                    // Only the new-view path is validated. If the check fails, the method returns
                    // without cancelling, and neither the confirmation nor the return to the
                    // parent runs.
                    isLegal = PaySalarySlipHelper.checkValue(this.getModel(), this.getView());
                } else {
                    // For a single record, the previous view's values are loaded into the model
                    // before confirmation. A batch only passes useview "1" back to the parent.
                    if (isOne && USE_LAST_VIEW.equals(radioValue)) {
                        this.setLastViewInfoToModel();
                    }
                }
                if (!isLegal) {
                    return;
                }
                if (isOne) {
                    String payState = (String) formShowParameter.getCustomParam("paystate");
                    // A release record is saved only when the passed pay state equals PAID, and
                    // this happens before the second confirmation dialog.
                    if (PayStateEnum.PAID.getCode().equals(payState)) {
                        // 保存发布记录
                        PaySalarySlipHelper.saveSalarySlipReleaseRecord(this.getModel());
                    }
                    // 二次确认
                    PaySalarySlipHelper.showOperationConfirm(this.getView(), this.getModel(), radioValue);
                } else {
                    // Batch path: cancel the operation itself, flag the page cache, return the
                    // chosen view DTO and option, then close.
                    Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(16);
                    DynamicObject dyObj = this.getModel().getDataEntity();
                    returnData.put("isOk", true);
                    returnData.put("calSalarySlipView", PaySalarySlipHelper.getCalSalarySlipViewDTO(dyObj));
                    returnData.put("useview", radioValue);
                    e.setCancel(true);
                    // Set before close(), because beforeClosed reads this flag to decide whether
                    // to send isOk false.
                    this.getPageCache().put("isClose", "1");
                    this.getView().returnDataToParent(returnData);
                    this.getView().close();
                }
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // An empty flag means the dialog is closing without the batch release path, so the parent
        // receives isOk false.
        String closeTrue = this.getPageCache().get("isClose");
        if (SWCStringUtils.isEmpty(closeTrue)) {
            Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(16);
            returnData.put("isOk", false);
            this.getView().returnDataToParent(returnData);
        }
    }

    /**
     * 取上个视图的信息写入
     */
    private void setLastViewInfoToModel() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Reads the hsas_salaryslip record whose caltableid equals the passed id and whose
        // islastversion is "1". It then reads isshowpayflow from the hsbs_salaryslipviewhis entry
        // referenced by that record's salaryviewv.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryslip");
        String id = (String) formShowParameter.getCustomParam("id");
        QFilter filter = new QFilter("caltableid", "=", id);
        filter.and(new QFilter("islastversion", "=", "1"));
        DynamicObject dynamicObject = helper.queryOne(
            "caltableid,salaryview.id,caption,remark,salaryviewv", new QFilter[] {filter});
        // If either lookup finds nothing, the model is left unchanged.
        if (dynamicObject != null) {
            SWCDataServiceHelper viewHelper = new SWCDataServiceHelper("hsbs_salaryslipviewhis");
            DynamicObject viewObj = viewHelper.queryOne("isshowpayflow", Long.valueOf(dynamicObject.getLong("salaryviewv")));
            if (viewObj != null) {
                // The writes are wrapped in beginInit/endInit so they are applied as
                // initialization rather than user edits. updateView then refreshes the page with
                // the new values.
                this.getModel().beginInit();
                this.getModel().setValue(KEY_SALARYVIEW, Long.valueOf(dynamicObject.getLong("salaryview.id")));
                this.getModel().setValue("caption", dynamicObject.getString("caption"));
                this.getModel().setValue("remark", dynamicObject.getString("remark"));
                this.getModel().setValue("isshowpayflow", viewObj.getBoolean("isshowpayflow"));
                this.getModel().endInit();
                this.getView().updateView();
            }
        }
    }
}
