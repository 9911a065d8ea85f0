/*
 * Edit form for a proration rule. It restricts the numerator and denominator formula lookups and
 * gives data precision a default. registerListener hooks both formula controls to beforeF7Select,
 * which hands either key to addQFilterAndParams. That method flags the lookup with
 * isNotFilterDataFlag and limits the formulas to one fixed salary item id from ProrationConstants,
 * numerator or denominator. afterBindData fills an empty dataprecision with KEEPTWODECIMAL.
 */
package kd.swc.hsas.formplugin.web.basedata.prorationrule;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.constants.ProrationConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 期间分摊规则
 *
 */
public class ProrationRuleEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {

    private final static String	 NUMERATORFORMULA    = "numerator";
    private final static String	 DENOMINATORFORMULA  = "denominator";
    private static final String SALARYITEM = "salaryitem";
    /**数据精度默认值：保留两位小数*/
    private static final long KEEPTWODECIMAL = 1030;

    @Override
    public void registerListener(EventObject e) {
        // Calling super first keeps the base edit's own listeners in place.
        super.registerListener(e);
        //分子公式
        BasedataEdit numeratorformula = (BasedataEdit) this.getView().getControl(NUMERATORFORMULA);
        numeratorformula.addBeforeF7SelectListener(this);
        //分母公式
        BasedataEdit denominatorformula = (BasedataEdit) this.getView().getControl(DENOMINATORFORMULA);
        denominatorformula.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        //初始化“数据精度”字段
        DynamicObject prorationRule = this.getModel().getDataEntity();
        DynamicObject dataprecision = prorationRule.getDynamicObject("dataprecision");  //数据精度

        if(dataprecision == null){ //为空时设置默认值
            // The default is written only when the loaded rule has no precision, so a saved value
            // is never overwritten.
            this.getModel().setValue("dataprecision", KEEPTWODECIMAL);
            // Resetting the changed flag keeps the default alone from counting as a user edit of
            // the model.
            this.getModel().setDataChanged(false);
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        String fieldKey = arg.getProperty().getName();
        // Only the two formula keys get a filter; any other field reaching this listener falls to
        // default unchanged.
        switch (fieldKey) {
            case NUMERATORFORMULA:
            case DENOMINATORFORMULA:
                addQFilterAndParams(fieldKey, arg);
            default:
                break;
        }
    }


    /**
     * 增加查询过滤条件
     * @param fieldKey
     * @param arg BeforeF7SelectEvent
     */
    private void addQFilterAndParams(String fieldKey, BeforeF7SelectEvent arg) {
        ListShowParameter param = (ListShowParameter) arg.getFormShowParameter();
        // The flag goes into the lookup's custom params, where the opened list can read it.
        param.setCustomParam("isNotFilterDataFlag", Boolean.TRUE);
        QFilter qFilter = null;
        // Only the two formula keys reach this method, so any key other than the numerator is
        // treated as the denominator.
        if(SWCStringUtils.equals(fieldKey, NUMERATORFORMULA)) {  //分子公式过滤条件
            qFilter = new QFilter(SALARYITEM , "=", ProrationConstants.NUMERATOR_SALARYITEM_ID);
        }else { //分母公式过滤条件
            qFilter = new QFilter(SALARYITEM , "=", ProrationConstants.DENOMINATOR_SALARYITEM_ID);
        }
        // The filter is appended to the lookup's existing QFilters, so filters already present
        // stay in force.
        param.getListFilterParameter().getQFilters().add(qFilter);
    }

}
