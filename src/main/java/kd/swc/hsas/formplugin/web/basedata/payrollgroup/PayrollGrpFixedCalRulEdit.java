/*
 * Drives the fixed-period calculation rule entry of a payroll group form. It keeps each row's
 * period-type cell locked until the row has a frequency, and it narrows the F7 lookup lists for
 * period type, calculation rule and frequency by the header's country. It also keeps at most one
 * row flagged as the default rule. registerListener must run first so this plugin receives the F7
 * events, and propertyChanged then routes frequency and default-flag edits to their handlers.
 */
package kd.swc.hsas.formplugin.web.basedata.payrollgroup;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.business.cal.helper.CalFrequencyFilterHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 固定期间计算规则分录编辑插件
 */
public class PayrollGrpFixedCalRulEdit  extends SWCDataBaseEdit implements BeforeF7SelectListener {
    private static final String KEY_FIXED_PERIOD_CAL_RULE_TB = "advcontoolbarap1";
    private static final String KEY_ENTRY_ENTITY             = "fixedperiodcalruleentry";
    private static final String KEY_ENTRY_FREQUENCY          = "frequency";
    private static final String KEY_ENTRY_PERIODTYPE         = "calperiod";
    private static final String KEY_ENTRY_FIXEDCALRULE       = "fixedcalrule";
    private static final String KEY_ENTRY_ISDEFAULTRULE      = "isdefaultrule";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(KEY_FIXED_PERIOD_CAL_RULE_TB);
        // The same plugin instance is the F7 listener for all three lookups; beforeF7Select tells
        // them apart by the property name.
        BasedataEdit calPeriod = this.getView().getControl(KEY_ENTRY_PERIODTYPE);
        calPeriod.addBeforeF7SelectListener(this);
        BasedataEdit fixedCalRule = this.getView().getControl(KEY_ENTRY_FIXEDCALRULE);
        fixedCalRule.addBeforeF7SelectListener(this);
        BasedataEdit frequency = this.getView().getControl("calfrequency");
        frequency.addBeforeF7SelectListener(this);
    }

    /**
     * New rows start with the period-type cell disabled because they have no frequency yet;
     * changeFrequency enables it once a frequency is set. Only the rows in this event are touched,
     * so existing rows keep their state.
     */
    public void afterAddRow(AfterAddRowEventArgs e){
        IFormView iFormView = this.getView();
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        for (int i = 0; i < rowDataEntities.length; i++) {
            RowDataEntity rowDataENtity = rowDataEntities[i];
            int rowIndex = rowDataENtity.getRowIndex();
            iFormView.setEnable(Boolean.FALSE,rowIndex,KEY_ENTRY_PERIODTYPE);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if("calfrequency".equals(name)){
            changeFrequency(e);
        }else if(KEY_ENTRY_ISDEFAULTRULE.equals(name)){
            changeDefaultRule(e);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        // A country id of 0 means the header has no country, so the period-type and rule lookups
        // are cancelled with an error instead of opening an unfiltered list.
        long countryId = this.getModel().getDataEntity().getLong("country.id");
        switch (fieldKey) {
            case KEY_ENTRY_PERIODTYPE:
                if (0 == countryId) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择国家地区后再选择“计算规则”“支付主体”“期间类型”。", "PayrollGrpFixedCalRulEdit_4", "swc-hsas-formplugin", new Object[0]));
                    event.setCancel(true);
                    break;
                }
                setPeriodTypeQfilter(event);
                break;
            case KEY_ENTRY_FIXEDCALRULE:
                if (0 == countryId) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择国家地区后再选择“计算规则”“支付主体”“期间类型”。", "PayrollGrpFixedCalRulEdit_4", "swc-hsas-formplugin", new Object[0]));
                    event.setCancel(true);
                    break;
                }
                setFixedCalRuleQfilter(event);
                break;
            case "calfrequency":
                // The frequency lookup checks the country object itself rather than its id, and
                // warns with a tip instead of an error.
                DynamicObject country = (DynamicObject)this.getModel().getValue("country");
                if (country == null){
                    event.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请先维护国家地区","CalPeriodEdit_26","swc-hsas-formplugin", new Object[0]));
                    break;
                }
                // The helper receives the country primary key and sets the filter on the event,
                // which limits the selectable frequencies.
                CalFrequencyFilterHelper.setCalFrequencyFilter(event,(Long) country.getPkValue());
                break;
            default:
                break;
        }
    }

    /**
     * Counts records that match the country and have enable = 1, using whatever entity the given
     * helper was built for.
     */
    private int getEnableFrequencyNums(DynamicObject country, SWCDataServiceHelper swcDataServiceHelper) {
        QFilter countryFilter = new QFilter("country","=",country.getPkValue());
        countryFilter.and(new QFilter("enable","=","1"));
        return  swcDataServiceHelper.count(new QFilter[]{countryFilter});
    }

    private void setPeriodTypeQfilter(BeforeF7SelectEvent event) {
        // Reads the frequency from the row the lookup was opened on, so each row's list shows only
        // period types of that row's frequency, in status C, enabled, and of the header country.
        int row = event.getRow();
        DynamicObjectCollection entryEntityColl = getModel().getEntryEntity(KEY_ENTRY_ENTITY);
        DynamicObject entryDy = (DynamicObject)entryEntityColl.get(row);
        long frequency = entryDy.getLong("calfrequency.id");
        QFilter qFilter = new QFilter("calfrequency","=",frequency);
        qFilter.and("status","=","C");
        qFilter.and("enable", "=", "1");
        DynamicObject dataEntity = getModel().getDataEntity();
        qFilter.and("country.id","=",dataEntity.getLong("country.id"));
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    private void setFixedCalRuleQfilter(BeforeF7SelectEvent event) {
        // Starts the rule filter with status C and enabled, then removes every rule already chosen
        // in any row, including the row being edited. AreaHelper then limits the rules to the
        // header country. For example, rows holding rules 101 and 102 hide both from the list, so
        // the lookup cannot place one rule in two rows.
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and("enable", "=", "1");
        DynamicObjectCollection entryEntityColl = getModel().getEntryEntity(KEY_ENTRY_ENTITY);
        List<Long> ids = Lists.newArrayListWithExpectedSize(entryEntityColl.size());
        for (DynamicObject entryDy : entryEntityColl) {
            DynamicObject fixedCalRuleDy =entryDy.getDynamicObject("fixedcalrule");
            if (null != fixedCalRuleDy){
                long masterId = (Long)fixedCalRuleDy.getPkValue();
                ids.add(Long.valueOf(masterId));
            }
        }
        qFilter.and("id", "not in", ids);
        QFilter assignFilter = AreaHelper.addCountryFilter(getModel().getDataEntity().getLong("country.id"));
        qFilter.and(assignFilter);
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * 同一个支付主体下可维护多条计算规则，但只能将其中一条维护为“默认计算规则”
     */
    private void changeDefaultRule(PropertyChangedArgs e) {
        // Only a change to true acts, and it clears every other row's flag. Ticking row 1 of three
        // rows sets rows 0 and 2 to false, while unticking a row leaves the others alone.
        ChangeData[] changeSet = e.getChangeSet();
        for (int i = 0; i < changeSet.length; i++) {
            ChangeData changeData = changeSet[i];
            Boolean newValue = (Boolean)changeData.getNewValue();
            if (newValue) {
                IDataModel model = this.getModel();
                int rowIndex = changeData.getRowIndex();
                DynamicObjectCollection entryEntityColl = getModel().getEntryEntity(KEY_ENTRY_ENTITY);
                for (int j = 0; j < entryEntityColl.size(); j++) {
                    if (j != rowIndex){
                        // beginInit and endInit wrap the setValue so the cleared flags do not fire
                        // propertyChanged back into this method. Because the model was changed in
                        // init mode, updateView then pushes each cleared cell to the client.
                        this.getModel().beginInit();
                        model.setValue(KEY_ENTRY_ISDEFAULTRULE,Boolean.FALSE,j);
                        this.getModel().endInit();
                        this.getView().updateView(KEY_ENTRY_ISDEFAULTRULE,j);
                    }
                }
            }
        }
    }

    /**
     * 改变发薪频率
     */
    private void changeFrequency(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        for (int i = 0; i < changeSet.length; i++) {
            ChangeData changeData = changeSet[i];
            Object newValue = changeData.getNewValue();
            int rowIndex = changeData.getRowIndex();
            // A non-null frequency unlocks the period-type cell; clearing the frequency locks it
            // again.
            if( null != newValue){
                this.getView().setEnable(Boolean.TRUE,rowIndex,KEY_ENTRY_PERIODTYPE);
            }else {
                this.getView().setEnable(Boolean.FALSE,rowIndex,KEY_ENTRY_PERIODTYPE);
            }
            // The period type is cleared in both cases because its old value was chosen under the
            // previous frequency's filter and may not match the new one.
            this.getModel().setValue(KEY_ENTRY_PERIODTYPE,null,rowIndex);
        }
    }


}
