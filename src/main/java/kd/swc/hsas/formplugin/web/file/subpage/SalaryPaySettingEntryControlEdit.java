/*
 * When the salary item of a pay-setting entry row is set to a value, looks up the currency of the
 * pay subject on the header salary file and writes it into that row's currency field. Nothing
 * happens when the item is cleared, the salary file is empty, or no currency id is found.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description: 发放设置分录编辑插件
 */
public class SalaryPaySettingEntryControlEdit extends AbstractFormPlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            case "salaryitem": //设置分录薪资项目对应的币别
                Object salaryItemObj = e.getChangeSet()[0].getNewValue();
                if(null != salaryItemObj) {
                    setEntryEntityCurrency();
                }
                break;
            default:
                break;
        }
    }

    private void setEntryEntityCurrency() {
        DynamicObject salaryFileDyobj = (DynamicObject)this.getModel().getValue("salaryfile");
        if(null != salaryFileDyobj) {
            // The row written is the entry grid's current row index.
            int curIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            String currencyId = SWCSalaryFileServiceHelper.getCurrencyIdInPaySubject(salaryFileDyobj.getString("paysubject.id"));
            if(!SWCStringUtils.isEmpty(currencyId)) {
                this.getModel().setValue("currency", currencyId, curIndex);
            }
        }
    }
}
