/*
 * Edit form for a calculation formula whose salary item must fit the chosen country and area type.
 * Before binding, it defaults "localeid" to the current language and sets the area type and
 * country status through AreaHelper. Opening the salary item F7 is refused until
 * AreaHelper.checkArea passes; otherwise the list is narrowed by the main organisation's base data
 * filter and an area filter. Changing area type or country while a salary item is set opens a
 * confirmation, whose callback id and old value route the answer to AreaHelper. Successful saves
 * leave flags in the parent page's cache.
 */
package kd.swc.hsas.formplugin.web.formula;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 计算公式表单
 */
public class FormulaBaseEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {
    private static final String SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";

    /**
     * These callback ids link the confirmation raised in checkConfirmPage to the branch taken in
     * confirmCallBack, so both sides must use the same strings.
     */
    private static final String CHANGE_AREATYPE_CONFIRMCALLBACK = "change_areatype_confirmcallback";
    private static final String CHANGE_COUNTRY_CONFIRMCALLBACK = "change_country_confirmcallback";

    private static final String FIELD_AREATYPE = "areatype";
    private static final String FIELD_SALARYITEM = "salaryitem";
    private static final String FIELD_COUNTRY = "country";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 获取当前登录用户默认语言
        String localeId = (String)this.getModel().getValue("localeid");
        // Only an empty "localeid" is filled, so a record already carrying a locale keeps it.
        if (localeId == null) {
            localeId = ResManager.getLanguage();
            this.getModel().setValue("localeid", localeId);
        }

        AreaHelper.initAreaTypeAndcountryStatus(this.getModel(), this.getView());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册特殊F7事件
        BasedataEdit formulaBase = this.getView().getControl(FIELD_SALARYITEM);
        // Only the salary item field gets this listener, and beforeF7Select ignores any other
        // field through its default branch.
        formulaBase.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 获取触发事件的字段
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        switch (fieldKey) {
            case FIELD_SALARYITEM:
                boolean checkArea = AreaHelper.checkArea(this.getModel().getDataEntity());

                // The F7 is cancelled and an error shown when checkArea fails, before any filter
                // is built.
                if (!checkArea) {
                    // 中断 f7 弹框
                    beforeF7SelectEvent.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择国家地区后再选择“薪酬项目”。", "FormulaBaseEdit_1",
                        SWC_HSAS_FORMPLUGIN));
                    return;
                }
                // 基础资料过滤
                List<QFilter> qFilters = new ArrayList<>();
                MainEntityType billEntityType = this.getModel().getDataEntityType();
                // 组织字段唯一标识:mainOrgProp
                String mainOrgProp = billEntityType.getMainOrg();
                // Both filters are added only when the entity has a main org field and that field
                // holds an org with a primary key; otherwise the list receives an empty filter
                // list.
                if (StringUtils.isNotBlank(mainOrgProp)) {
                    DynamicObject mainOrgObj = (DynamicObject)this.getModel().getValue(mainOrgProp);
                    if (mainOrgObj != null && mainOrgObj.getPkValue() != null) {
                        // The primary key is cast to Long, so the main org is expected to use a
                        // long id.
                        long orgID = (Long)mainOrgObj.getPkValue();
                        IBaseDataService baseDataService = (IBaseDataService)this.getModel().getService(IBaseDataService.class);
                        // 增加包含上级的过滤
                        QFilter qFilter = baseDataService.getBaseDataFilter("hsbs_salaryitem", orgID);
                        qFilters.add(qFilter);

                        // 增加地区相关过滤
                        QFilter areaFilter = AreaHelper.addAreaFilter(this.getModel().getDataEntity().getLong("country.id"),
                            this.getModel().getDataEntity().getString(FIELD_AREATYPE));
                        if (null != areaFilter) {
                            qFilters.add(areaFilter);
                        }
                    }
                }
                ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().setQFilters(qFilters);
                showParameter.setCustomParam("isNotFilterDataFlag", Boolean.TRUE);
                return;
            default:
                return;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        // The flags go into the parent view's page cache rather than this form's, so they are
        // shared with the parent view.
        SWCPageCache pageCache = new SWCPageCache(this.getView().getParentView());
        // 点击保存并设置引用时
        if (StringUtils.equals(operate.getOperateKey(), "saveandsetting") && args.getOperationResult().isSuccess()) {
            ILocaleString localeName = (ILocaleString)this.getModel().getValue("name");
            // For "saveandsetting" the name in the current locale is stored under "opeanSetting",
            // together with the create org id, so createorg must be set at this point.
            pageCache.put("opeanSetting", localeName.getLocaleValue());
            pageCache.put("createorg", ((DynamicObject)this.getModel().getValue("createorg")).get("id"));
            // 点击保存时，将保存标识写入父页面缓存
        } else if (StringUtils.equals(operate.getOperateKey(), "save") && args.getOperationResult().isSuccess()) {
            pageCache.put("saveFlag", "save");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 获取触发事件的字段
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeSets = e.getChangeSet();
        // Area type changes pass TRUE and country changes pass FALSE to checkConfirmPage; other
        // fields return without action.
        switch (fieldKey) {
            case FIELD_AREATYPE:
                checkConfirmPage(changeSets, Boolean.TRUE);
                break;
            case FIELD_COUNTRY:
                checkConfirmPage(changeSets, Boolean.FALSE);
                break;
            default:
                return;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        // The salary item key is handed to both AreaHelper handlers, matching the confirmation
        // text that says switching clears the salary item.
        String[] keys = {FIELD_SALARYITEM};
        switch (callBackId) {
            case CHANGE_AREATYPE_CONFIRMCALLBACK:
                AreaHelper.confirmAfterModifyAraeType(event, this.getModel(), this.getView(), keys, null);
                break;
            case CHANGE_COUNTRY_CONFIRMCALLBACK:
                AreaHelper.confirmAfterModifyCountry(event, this.getModel(), this.getView(), keys, null);
                break;
            default:
                return;
        }
    }

    private void checkConfirmPage(ChangeData[] changeSets, Boolean isAraeType) {
        Object salaryitem = this.getModel().getDataEntity().get(FIELD_SALARYITEM);

        // With no salary item selected there is nothing to clear, so no confirmation is asked and
        // the area type and country status are refreshed at once.
        if (null == salaryitem) {
            // 未选择薪酬项目时无需确认，直接刷新地区类型和国家状态
            AreaHelper.setAreaTypeAndcountryStatus(this.getModel(), this.getView());
            return;
        }
        if (null == changeSets || changeSets.length == 0) {
            return;
        }
        String customValue = "";
        String callBack = "";
        // Only the first change is read. The old area type string, or the old country's id as a
        // string (country 1001 gives "1001"), becomes the custom value; a null old value leaves it
        // as "".
        if (isAraeType) {
            ChangeData changeData = changeSets[0];
            Object oldValue = changeData.getOldValue();
            if (oldValue != null) {
                customValue = (String)changeData.getOldValue();
            }
            callBack = CHANGE_AREATYPE_CONFIRMCALLBACK;
        } else {
            ChangeData changeData = changeSets[0];
            Object oldValue = changeData.getOldValue();
            if (oldValue != null) {
                DynamicObject country = (DynamicObject)oldValue;
                Object countryId = country.get("id");
                customValue = String.valueOf(countryId);
            }
            callBack = CHANGE_COUNTRY_CONFIRMCALLBACK;
        }
        // The confirmation uses OK/Cancel and the callback id chosen above, and the custom value
        // carries the old value along with it.
        this.getView().showConfirm(
            ResManager.loadKDString("切换后将清空“薪酬项目”，请确定是否切换。", "FormulaBaseEdit_0", SWC_HSAS_FORMPLUGIN), "",
            MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener(callBack), null, customValue);
    }

}
