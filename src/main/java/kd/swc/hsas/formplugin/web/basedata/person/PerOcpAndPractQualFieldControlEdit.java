/*
 * Keeps three dates of a qualification record in order each time one of them is edited: the
 * acquisition time must be on or before the appointment or registration date, that date must be on
 * or before the appointment end date, and all three must be on or after the person's birth date.
 * propertyChanged sends the edited field to one handler. That handler reads the new value from the
 * change event and the other dates from the form model. Checks run in a fixed order, and the first
 * one violated shows a tip and clears only the field just edited, so one edit gives at most one
 * message and leaves the other fields as they were.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.business.person.PersonHelper;

/**
 * 执（职）业资格插件
 */
public class PerOcpAndPractQualFieldControlEdit extends AbstractFormPlugin {
    /**
     * These keys must match the property names reported by PropertyChangedArgs exactly, since the
     * switch in propertyChanged compares against them.
     */
    private static final String END_DATE = "enddate";                   // 聘任终止日期
    private static final String REGISTRATE_DATE = "registratedate";     // 聘任或注册日期
    private static final String GET_TIME = "gettime";                   // 获取时间

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Changes to any other field fall to the default branch and are ignored.
        String fieldKey = e.getProperty().getName();
        switch (fieldKey){
            case END_DATE:
                endDatePropertyChanged(e);
                break;
            case GET_TIME:
                getTimePropertyChanged(e);
                break;
            case REGISTRATE_DATE:
                registrateDatePropertyChanged(e);
                break;
            default:
                break;
        }
    }

    /**
     * 聘任终止日期 逻辑
     * @param e
     */
    private void endDatePropertyChanged(PropertyChangedArgs e) {
        IFormView view = this.getView();
        IDataModel dataModel = this.getModel();
        // Only the first entry of the change set is read, so the handler relies on the event
        // carrying at least one change.
        Date endDate = (Date) e.getChangeSet()[0].getNewValue();
        // Clearing the date skips every check, so an empty end date is always accepted; it also
        // means the null written by setValue below returns at once if that change reaches this
        // handler again.
        if (null == endDate) {
            return;
        }
        // 日期为空直接退出

        Date registrateDate = (Date) dataModel.getValue(REGISTRATE_DATE);   // 聘任或注册日期
        // before() is strict, so an equal date passes: with registration 2020-03-01, a new end
        // date of 2020-02-28 fails here, while 2020-03-01 passes. An empty registration date skips
        // this check.
        if (null != registrateDate && endDate.before(registrateDate)) {
            view.showTipNotification(ResManager.loadKDString("聘任终止日期不能早于聘任或注册日期", "PerOcpQualFieldControlEdit_0", "swc-hsas-formplugin", new Object[0]));
            // Only the edited field is reset; the stored registration date is kept, so the user
            // must enter a later end date.
            dataModel.setValue(END_DATE, null);
            return;
        }
        // 聘任终止日期应大于等于聘任或注册日期

        Date getTime = (Date) dataModel.getValue(GET_TIME); // 获取时间
        // This check runs even when the registration date is empty, so the end date is still
        // bounded by the acquisition time alone.
        if (null != getTime && endDate.before(getTime)) {
            view.showTipNotification(ResManager.loadKDString("聘任终止日期不能早于获取日期", "PerOcpQualFieldControlEdit_1", "swc-hsas-formplugin", new Object[0]));
            dataModel.setValue(END_DATE, null);
            return;
        }
        // 获取日期应不晚于聘任终止日期

        Date birthday = PersonHelper.getPersonBirthDay(dataModel.getDataEntity().getDynamicObject("person"));   // 出生日期
        // The birth date comes from the person referenced on the record's data entity and is read
        // again on every edit.
        if (null != birthday && endDate.before(birthday)) {
            view.showTipNotification(ResManager.loadKDString("聘任终止日期不能早于出生日期", "PerOcpQualFieldControlEdit_2", "swc-hsas-formplugin", new Object[0]));
            dataModel.setValue(END_DATE, null);
            return;
        }
        // 出生日期应不晚于聘任终止日期
    }


    /**
     * 获取日期 逻辑
     * @param e
     */
    private void getTimePropertyChanged(PropertyChangedArgs e) {
        IFormView view = this.getView();
        IDataModel dataModel = this.getModel();
        // As in the end date handler, only the first change is used, and a cleared value returns
        // before any check.
        Date getTime = (Date) e.getChangeSet()[0].getNewValue();
        if (null == getTime) {
            return;
        }
        // 日期为空直接退出

        Date endDate = (Date) dataModel.getValue(END_DATE);            // 聘任终止日期
        // Equal dates pass here because before() is strict, so the acquisition time may fall on
        // the end date.
        if (null != endDate && endDate.before(getTime)) {
            view.showTipNotification(ResManager.loadKDString("获取日期不能晚于聘任终止日期", "PerOcpQualFieldControlEdit_3", "swc-hsas-formplugin", new Object[0]));
            dataModel.setValue(GET_TIME, null);
            return;
        }
        // 获取日期应小于等于聘任终止日期

        Date registrateDate = (Date) dataModel.getValue(REGISTRATE_DATE);   // 聘任或注册日期
        // Example: with registration 2021-06-01, an acquisition time of 2021-07-01 fails here and
        // the acquisition time is cleared, not the registration date.
        if (null != registrateDate && registrateDate.before(getTime)) {
            view.showTipNotification(ResManager.loadKDString("获取日期不能晚于聘任或注册日期", "PerOcpQualFieldControlEdit_4", "swc-hsas-formplugin", new Object[0]));
            dataModel.setValue(GET_TIME, null);
            return;
        }
        // 获取日期应小于等于聘任或注册日期

        Date birthday = PersonHelper.getPersonBirthDay(dataModel.getDataEntity().getDynamicObject("person"));    // 出生日期
        // If no birth date is returned, this lower bound is skipped.
        if (null != birthday && getTime.before(birthday)) {
            view.showTipNotification(ResManager.loadKDString("获取日期不能早于出生日期", "PerOcpQualFieldControlEdit_5", "swc-hsas-formplugin", new Object[0]));
            dataModel.setValue(GET_TIME, null);
            return;
        }
        // 获取日期应大于等于出生日期
    }

    /**
     * 聘任或注册日期 逻辑
     * @param e
     */
    private void registrateDatePropertyChanged(PropertyChangedArgs e) {
        IFormView view = this.getView();
        IDataModel dataModel = this.getModel();
        // The registration date must lie between the acquisition time and the end date, so it is
        // checked against the later bound, then the earlier one, then the birth date.
        Date registrateDate = (Date) e.getChangeSet()[0].getNewValue();
        if (null == registrateDate) {
            return;
        }
        // 日期为空直接退出

        Date endDate = (Date) dataModel.getValue(END_DATE);            // 聘任终止日期
        // Example: with end date 2022-01-01, a registration date of 2022-05-01 fails here; the end
        // date is kept and the registration date is cleared.
        if (null != endDate && endDate.before(registrateDate)) {
            view.showTipNotification(ResManager.loadKDString("聘任或注册日期不能晚于聘任终止日期", "PerOcpQualFieldControlEdit_6", "swc-hsas-formplugin", new Object[0]));
            dataModel.setValue(REGISTRATE_DATE, null);
            return;
        }

        Date getTime = (Date) dataModel.getValue(GET_TIME);            // 获取时间
        // This enforces registration on or after the acquisition time, the same rule the
        // acquisition handler checks from the other side.
        if (null != getTime && registrateDate.before(getTime)) {
            view.showTipNotification(ResManager.loadKDString("聘任或注册日期不能早于获取日期", "PerOcpQualFieldControlEdit_7", "swc-hsas-formplugin", new Object[0]));
            dataModel.setValue(REGISTRATE_DATE, null);
            return;
        }

        Date birthday = PersonHelper.getPersonBirthDay(dataModel.getDataEntity().getDynamicObject("person"));   // 出生日期
        // This is the last check, so no return is needed after the reset.
        if (null != birthday && registrateDate.before(birthday)) {
            view.showTipNotification(ResManager.loadKDString("聘任或注册日期不能早于出生日期", "PerOcpQualFieldControlEdit_8", "swc-hsas-formplugin", new Object[0]));
            dataModel.setValue(REGISTRATE_DATE, null);
        }
    }
}
