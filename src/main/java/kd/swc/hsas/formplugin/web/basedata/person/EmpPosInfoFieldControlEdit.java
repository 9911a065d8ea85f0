/*
 * Keeps each person with at least one primary employment history record. When a saved record that
 * is the person's only primary one is changed to non-primary, the change is reverted and an error
 * is shown.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.formplugin.web.file.BaseEmpFieldControlEdit;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 任职经历页面的字段控制插件; 保证人员至少保留一个主任职
 */
public class EmpPosInfoFieldControlEdit extends BaseEmpFieldControlEdit {

    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArg) {
        super.propertyChanged(propertyChangedArg);
        String fieldKey = propertyChangedArg.getProperty().getName();
        switch (fieldKey) {
            case "isprimary":
                // The count query runs on every isprimary change, but only a change to false can
                // be reverted.
                if (volidateHaveOneMainEmp() && !(Boolean) propertyChangedArg.getChangeSet()[0].getNewValue()) {
                    // 已经存在一个主任职记录时, 且当前主任职记录为要修改为否
                    Long id = (Long) getModel().getValue("id");
                    // An id of 0 means the record is not saved yet, so a new record may be
                    // unchecked freely.
                    if (!(0 == id.longValue())) {
                        // Setting the value back fires propertyChanged again with true, which
                        // passes through without action.
                        getModel().setValue("isprimary", Boolean.TRUE);
                        this.getView().showErrorNotification(ResManager.loadKDString("请至少保留一个主任职。", "EmpPosInfoFieldControlEdit_22", "swc-hsas-formplugin", new Object[0]));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 是否存在一个主任职记录
     */
    private boolean volidateHaveOneMainEmp() {
        // Example: the person's only saved primary is record A and this form is A, so both counts
        // are 1 and the result is true. If A and B are both primary, the first count is 2 and the
        // result is false.
        Object personId = this.getModel().getDataEntity().get("person.id");
        SWCDataServiceHelper empServiceHelper = new SWCDataServiceHelper("hsas_empposinfo");
        QFilter qFilter = new QFilter("person", "=", personId);
        QFilter inCludeF = new QFilter("isprimary", "=", 1);
        // Blocks only when exactly one primary exists and it is this record; otherwise unchecking is
        // allowed.
        return empServiceHelper.count(new QFilter[]{qFilter, inCludeF}) == 1
                && empServiceHelper.count(new QFilter[]{qFilter, inCludeF,
                        new QFilter("id", "=", this.getModel().getValue("id"))}) == 1;
    }

}
