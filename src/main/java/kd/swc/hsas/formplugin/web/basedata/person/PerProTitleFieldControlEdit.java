/*
 * Keeps the professional title dates consistent when one of them is edited: the first review date
 * must be on or before the second, both review dates must be on or before the award date, and all
 * three must be on or after the person's birth date. propertyChanged dispatches by field key to
 * one handler per date. Each handler takes the new value from the event and compares it with the
 * other dates already in the model. On the first violated rule it shows a tip and clears only the
 * edited field. A cleared or empty value skips all checks.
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
 * 专业技术资格插件
 */
public class PerProTitleFieldControlEdit extends AbstractFormPlugin {
    /**
     * These keys are compared exactly against the changed property's name in propertyChanged.
     */
    private static final String AWARD_TIME = "awardtime";       // 职称授予日期
    private static final String FIRST_TIME = "firsttime";       // 第一次复审日期
    private static final String SECOND_TIME = "secondtime";     // 第二次复审日期

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Changes to any other field fall through to the default branch with no effect.
        String fieldKey = e.getProperty().getName();
        switch (fieldKey){
            case AWARD_TIME:
                awardTimePropertyChanged(e);
                break;
            case FIRST_TIME:
                firstTimePropertyChanged(e);
                break;
            case SECOND_TIME:
                secondTimePropertyChanged(e);
                break;
            default:
                break;
        }
    }

    private void awardTimePropertyChanged(PropertyChangedArgs e) {
        IFormView view = this.getView();
        IDataModel dataModel = this.getModel();
        // Only the first entry of the change set is read; a null here returns before any lookup.
        Date awardTime = (Date) e.getChangeSet()[0].getNewValue();
        if (null == awardTime) {
            return;
        }
        // 日期为空直接退出

        Date firstTime = (Date) dataModel.getValue(FIRST_TIME);         // 第一次复审日期
        // The award date must be the latest of the three. Example: with a first review on
        // 2019-05-01, an award date of 2019-04-01 fails and the award date is cleared. Equal dates
        // pass.
        if (null != firstTime && awardTime.before(firstTime)) {
            view.showTipNotification(ResManager.loadKDString("职称授予日期不能早于第一次复审日期", "PerProTitleFieldControlEdit_0", "swc-hsas-formplugin", new Object[0]));
            dataModel.setValue(AWARD_TIME, null);
            return;
        }

        Date secondTime = (Date) dataModel.getValue(SECOND_TIME);       // 第二次复审日期
        // The same bound applies against the second review date, and it is checked even when the
        // first review date is empty.
        if (null != secondTime && awardTime.before(secondTime)) {
            view.showTipNotification(ResManager.loadKDString("职称授予日期不能早于第二次复审日期", "PerProTitleFieldControlEdit_1", "swc-hsas-formplugin", new Object[0]));
            dataModel.setValue(AWARD_TIME, null);
            return;
        }

        Date birthday = PersonHelper.getPersonBirthDay(dataModel.getDataEntity().getDynamicObject("person"));    // 出生日期
        // The birth date is read from the person on the record's data entity on every edit; if
        // none is returned, the check is skipped.
        if (null != birthday && awardTime.before(birthday)) {
            view.showTipNotification(ResManager.loadKDString("职称授予日期不能早于出生日期", "PerProTitleFieldControlEdit_2", "swc-hsas-formplugin", new Object[0]));
            dataModel.setValue(AWARD_TIME, null);
            return;
        }
    }

    private void firstTimePropertyChanged(PropertyChangedArgs e) {
        IFormView view = this.getView();
        IDataModel dataModel = this.getModel();
        // The null guard exits before any lookup, so clearing this date is always accepted.
        Date firstTime = (Date) e.getChangeSet()[0].getNewValue();
        if (null == firstTime) {
            return;
        }
        // 日期为空直接退出

        Date awardTime = (Date) dataModel.getValue(AWARD_TIME);         // 职称授予日期
        // This mirrors the award check: awardTime.before(firstTime) means the review falls after
        // the award, which is rejected.
        if (null != awardTime && awardTime.before(firstTime)) {
            view.showTipNotification(ResManager.loadKDString("第一次复审日期不能晚于职称授予日期", "PerProTitleFieldControlEdit_3", "swc-hsas-formplugin", new Object[0]));
            dataModel.setValue(FIRST_TIME, null);
            return;
        }

        Date secondTime = (Date) dataModel.getValue(SECOND_TIME);       // 第二次复审日期
        // Example: with a second review on 2020-01-01, a first review of 2020-03-01 fails here;
        // the first review date is cleared and the second is kept.
        if (null != secondTime && secondTime.before(firstTime)) {
            view.showTipNotification(ResManager.loadKDString("第一次复审日期不能晚于第二次复审日期", "PerProTitleFieldControlEdit_4", "swc-hsas-formplugin", new Object[0]));
            dataModel.setValue(FIRST_TIME, null);
            return;
        }

        Date birthday = PersonHelper.getPersonBirthDay(dataModel.getDataEntity().getDynamicObject("person"));    // 出生日期
        // birthday.after(firstTime) is the same strict comparison as firstTime.before(birthday),
        // so a review on the birth date itself passes.
        if (null != birthday && birthday.after(firstTime)) {
            view.showTipNotification(ResManager.loadKDString("第一次复审日期不能早于出生日期", "PerProTitleFieldControlEdit_5", "swc-hsas-formplugin", new Object[0]));
            dataModel.setValue(FIRST_TIME, null);
            return;
        }
    }

    private void secondTimePropertyChanged(PropertyChangedArgs e) {
        IFormView view = this.getView();
        IDataModel dataModel = this.getModel();
        // A cleared second review date skips all checks.
        Date secondTime = (Date) e.getChangeSet()[0].getNewValue();
        if (null == secondTime) {
            return;
        }
        // 日期为空直接退出

        Date awardTime = (Date) dataModel.getValue(AWARD_TIME);         // 职称授予日期
        // The second review must not fall after the award date either; an equal date passes.
        if (null != awardTime && awardTime.before(secondTime)) {
            view.showTipNotification(ResManager.loadKDString("第二次复审日期不能晚于职称授予日期", "PerProTitleFieldControlEdit_6", "swc-hsas-formplugin", new Object[0]));
            dataModel.setValue(SECOND_TIME, null);
            return;
        }

        Date firstTime = (Date) dataModel.getValue(FIRST_TIME);         // 第一次复审日期
        // The first review date is the lower bound here, and an empty first review date skips the
        // check.
        if (null != firstTime && secondTime.before(firstTime)) {
            view.showTipNotification(ResManager.loadKDString("第二次复审日期不能早于第一次复审日期", "PerProTitleFieldControlEdit_7", "swc-hsas-formplugin", new Object[0]));
            dataModel.setValue(SECOND_TIME, null);
            return;
        }

        Date birthday = PersonHelper.getPersonBirthDay(dataModel.getDataEntity().getDynamicObject("person"));    // 出生日期
        // This is the final check, so no return follows the reset; the award and first review
        // dates are left unchanged.
        if (null != birthday && birthday.after(secondTime)) {
            view.showTipNotification(ResManager.loadKDString("第二次复审日期不能早于出生日期", "PerProTitleFieldControlEdit_8", "swc-hsas-formplugin", new Object[0]));
            dataModel.setValue(SECOND_TIME, null);
        }
    }
}
