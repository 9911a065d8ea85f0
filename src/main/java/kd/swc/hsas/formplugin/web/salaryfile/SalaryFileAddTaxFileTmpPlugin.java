/*
 * Form plugin for the template that creates a tax file from a salary file. On new data it fills
 * the tax file from the salary file view that SalaryTaxFileRelHelper finds, and it narrows six F7
 * lists by permission, by the chosen tax business unit, or by the chosen tax unit's tax entries.
 * propertyChanged shows a same-value tip unless a REF_CHANGED_ flag for that field is set in
 * GlobalParam. The org branch sets that flag before clearing the tax unit and admin division, so
 * those cleared fields skip the tip. Choosing a tax unit clears the admin division and refills it
 * from the unit's main tax place.
 */
package kd.swc.hsas.formplugin.web.salaryfile;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.swc.hsas.business.salaryfile.SalaryTaxFileRelHelper;
import kd.swc.hsas.common.utils.GlobalParam;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * @description 薪酬档案创建个税档案 新增模板基础插件
 */
public class SalaryFileAddTaxFileTmpPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Application id passed to every permission lookup in beforeF7Select.
     */
    public static final String APP_ID_ITC = "17/+CT1QBPNP";
    public static final String HBSS_TAX_UNIT = "hbss_taxunit";
    private static final String PAGE_ITC_TAX_FILE = "itc_taxfile";
    private static final String ADMIN_DIVISION = "admindivision";
    private static final String TAX_UNIT = "taxunit";
    private static final String ORG = "org";
    private static final String ATTACH_ADMIN_ORG = "attachadminorg";
    /**
     * Prefix of message box callback ids; the text after it is the control key that
     * confirmCallBack reads.
     */
    public static final String VALUE_NOT_SAME_TIPS = "VALUE_NOT_SAME_TIPS_";
    /**
     * Prefix of GlobalParam keys, followed by a field name; a set key makes the next change of
     * that field skip the same-value tip.
     */
    public static final String REF_CHANGED = "REF_CHANGED_";

    @Override
    public void registerListener(EventObject e) {
        // The same listener is registered on all six controls, and beforeF7Select tells them apart
        // by property name.
        super.registerListener(e);
        BasedataEdit adminDivision = this.getControl(ADMIN_DIVISION);
        adminDivision.addBeforeF7SelectListener(this);
        BasedataEdit taxUnit = this.getControl(TAX_UNIT);
        taxUnit.addBeforeF7SelectListener(this);
        BasedataEdit empGroup = this.getControl("empgroup");
        empGroup.addBeforeF7SelectListener(this);
        BasedataEdit adminOrg = this.getControl("adminorg");
        adminOrg.addBeforeF7SelectListener(this);
        BasedataEdit org = this.getControl(ORG);
        org.addBeforeF7SelectListener(this);
        BasedataEdit attachAdminOrg = this.getControl(ATTACH_ADMIN_ORG);
        attachAdminOrg.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        // 值与原值相同提示校验
        String fieldKey = e.getProperty().getName();
        String cacheKey = REF_CHANGED + fieldKey;
        // A missing flag shows the tip, while a present flag is removed instead, so one flag
        // suppresses exactly one change.
        if (GlobalParam.get(cacheKey) == null) {
            SalaryTaxFileRelHelper.showFieldTips(this.getView(), e.getProperty(), newValue);
        } else {
            GlobalParam.remove(cacheKey);
        }
        // Runs for every field change, whether or not the tip was suppressed.
        SalaryTaxFileRelHelper.propertyOfTaxChanged(this.getView(), e.getProperty(), e.getChangeSet()[0].getNewValue());
        switch (fieldKey) {
            // 当纳税单位修改时，清空税务登记地，并根据查询的纳税信息维护表，根据主表纳税单位，自动选中查询纳税信息维护表中对应的主表税务地行级；若不存在税务地行级，不自动选中
            case TAX_UNIT:
                DynamicObject dynamicObject = (DynamicObject) newValue;
                // Clearing first means a tax unit with no main tax place, or an emptied tax unit,
                // leaves the admin division empty.
                this.getModel().getDataEntity().set(ADMIN_DIVISION, null);
                this.getView().updateView(ADMIN_DIVISION);
                if (null != dynamicObject) {
                    String taxUnitId = dynamicObject.getString("id");
                    DynamicObjectCollection taxEntry = queryTaxUnit(taxUnitId);
                    // Every entry marked maintaxplace sets the admin division, so if several are
                    // marked the last one wins.
                    for (DynamicObject dyObject : taxEntry) {
                        if (dyObject.getBoolean("maintaxplace")) {
                            this.getModel().setValue(ADMIN_DIVISION, dyObject.get(ADMIN_DIVISION));
                        }
                    }
                }
                break;
            // 选择个税业务单元时，清空纳税单位、纳税地区
            case ORG:
                // The flags are set before the values are cleared so that the change events fired
                // by setValue skip the tip. Clearing taxunit also runs the TAX_UNIT branch, which
                // clears the admin division again.
                GlobalParam.set("REF_CHANGED_taxunit", "1");
                GlobalParam.set("REF_CHANGED_admindivision", "1");
                this.getModel().setValue(TAX_UNIT, null);
                this.getModel().setValue(ADMIN_DIVISION, null);
                // A value that was already empty fires no change event, so any flag still set is cleared here.
                GlobalParam.remove("REF_CHANGED_taxunit");
                GlobalParam.remove("REF_CHANGED_admindivision");
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Example: callback id "VALUE_NOT_SAME_TIPS_taxunit" gives control key "taxunit"; only a
        // FieldEdit control gets setFocus(false).
        if (callBackId.startsWith(VALUE_NOT_SAME_TIPS)) {
            String controlKey = callBackId.substring(VALUE_NOT_SAME_TIPS.length());
            Control control = this.getView().getControl(controlKey);
            if (control instanceof FieldEdit) {
                ((FieldEdit) control).setFocus(false);
            }
        }
    }

    /**
     * 根据薪酬档案，初始化个税档案
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        // Initialisation runs only when the helper returns a view other than this one.
        IFormView parentView = SalaryTaxFileRelHelper.findViewForMsg(view);
        if (parentView != view) {
            SalaryTaxFileRelHelper.initTaxFileBySalaryFile(parentView, view, false);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        // One permission entity and permission item serve every permission lookup below.
        String permEntity = PAGE_ITC_TAX_FILE;
        String permItemId = "47156aff000000ac";
        switch (fieldKey) {
            // f7加过滤,只能选纳税单位下的税务地
            case ADMIN_DIVISION:
                adminDivisionF7Select(beforeF7SelectEvent);
                break;
            case "empgroup":
                // 按权限获取可选的人员分组
                Set<Long> empgrpIds = SWCPermissionServiceHelper.getEmpgrpSetByPermItem(APP_ID_ITC, permEntity, permItemId);
                // 设置过滤条件
                if (!SWCPermissionServiceHelper.isSuperUser()) {
                    ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    QFilter filter = new QFilter("id", "in", empgrpIds);
                    param.getListFilterParameter().setFilter(filter);
                }
                break;
            case "org":
                // 设置个税业务单元权限过滤方案
                HasPermOrgResult permOrgResult = SWCPermissionServiceHelper.getPermOrgs(APP_ID_ITC, permEntity, permItemId);
                // The range parameter is set only when the user lacks permission on all orgs, so
                // otherwise the list is unrestricted.
                if (!permOrgResult.hasAllOrgPerm()) {
                    beforeF7SelectEvent.getFormShowParameter().setCustomParam("range", permOrgResult.getHasPermOrgs());
                }
                break;
            case "adminorg":
            case ATTACH_ADMIN_ORG:
                // 设置行政组织权限过滤方案
                Set<Long> adminOrgIds = SWCPermissionServiceHelper.getAdminOrgSetByPermItem(APP_ID_ITC, permEntity, permItemId, Boolean.TRUE);
                // 设置过滤条件
                if (!SWCPermissionServiceHelper.isSuperUser()) {
                    ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    QFilter filter = new QFilter("id", "in", adminOrgIds);
                    param.getListFilterParameter().setFilter(filter);
                }
                break;
            case TAX_UNIT:
                // An org id of 0 is taken as no tax business unit chosen, so the list is cancelled
                // with an error instead.
                long orgId = this.getView().getModel().getDataEntity().getLong("org.id");
                if (0L != orgId) {
                    // 设置 基础资料[纳税单位]过滤规则
                    if (!SWCPermissionServiceHelper.isSuperUser()) {
                        ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        // Non-super users see only tax units allowed for the chosen org; super
                        // users see the unfiltered list.
                        QFilter baseDataFilter = SWCPermissionServiceHelper.getBaseDataFilter(HBSS_TAX_UNIT, orgId);
                        param.getListFilterParameter().setFilter(baseDataFilter);
                    }

                } else {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("请选择个税业务单元后再选择“纳税单位”。", "TaxFileEdit_2", "swc-hsas-formplugin"));
                    beforeF7SelectEvent.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    private void adminDivisionF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Example: tax entries with admin divisions 11 and 12 give the filter id in [11, 12]; a
        // tax unit with no entries gives an empty id list.
        if (this.getModel().getDataEntity().get(TAX_UNIT) != null) {
            String taxUnitId = this.getModel().getDataEntity().getString("taxunit.id");
            DynamicObjectCollection taxEntry = queryTaxUnit(taxUnitId);
            List<Long> adminIdList = new ArrayList<>(taxEntry.size());
            for (DynamicObject object : taxEntry) {
                adminIdList.add(object.getLong("admindivision.id"));
            }
            QFilter filter = new QFilter("id", "in", adminIdList);
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(filter);
        } else {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("纳税单位不能为空，请选择纳税单位。", "TaxFileEdit_0", "swc-hsas-formplugin"));
            beforeF7SelectEvent.setCancel(true);
        }
    }

    /**
     * 查询纳税单位的纳税信息分录
     */
    private DynamicObjectCollection queryTaxUnit(String taxUnitId) {
        // Loads the full tax unit by id and returns its taxentry collection; it serves both the
        // tax unit change and the admin division F7.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(HBSS_TAX_UNIT);
        QFilter qFilter = new QFilter("id", "=", taxUnitId);
        DynamicObject dynObject = serviceHelper.loadDynamicObject(qFilter);
        return dynObject.getDynamicObjectCollection("taxentry");
    }

}
