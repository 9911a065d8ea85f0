/*
 * Fills a read-only person preview card when the form is opened with a "personid" custom
 * parameter. Before binding, it loads that one hsas_person record with the fields listed in
 * SELECT_PROPS and pushes each value into a control: images for the portrait, country flag and
 * gender, labels for the text fields, and model fields for the join date and workplace. Most empty
 * values hide their control rather than showing blank text. The country flag needs a second query
 * against bd_country, keyed by the nationality id read from the person record.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCImageUrlUtil;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Each value shown here comes from a property path in SELECT_PROPS, so a new displayed field needs
 * its path added to that string as well.
 */
public class PersonPreviewPlugin extends AbstractFormPlugin {

    /**
     * 无当前任职单位标签
     */
    private final static String LBL_NON_INSERT_WORKPLACE = "noninsertworkplacelbl";

    /**
     * 无入职日期标签
     */
    private final static String LBL_NON_INSERT_DATE = "noninsertdatelbl";
    /**
     * 查询字段
     */
    private final static String SELECT_PROPS = "headsculpture, " +
            "empnumber, " +
            "name, " +
            "credentialstype.name, " +
            "credentialsnumber,"
            + "datasource, "
            + "personalinfo.phone, " +
            "personalinfo.gender, " +
            "personalinfo.workplace, " +
            "personalinfo.nationality.id, " +
            "personalinfo.joincompanydate, " +
            "empposinfo.adminorg.name, " +
            "empposinfo.position.name, " +
            "empposinfoent.job.name, " +
            "empposinfoent.joblevel.name, " +
            "empposinfoent.jobgrade.name";

    /**
     * Runs before the data is bound to the controls. Without a personid nothing is queried and
     * every control keeps its designed state.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Object personId = this.getView().getFormShowParameter().getCustomParam("personid");
        if (null != personId) {
            // If no person matches the id, the result is null and setFieldValue leaves the card
            // unchanged.
            DynamicObject personDyobj = getShowPersonDyobj(personId);
            setFieldValue(personDyobj);
        }
    }

    private DynamicObject getShowPersonDyobj(Object personId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_person");
        QFilter qFilter = new QFilter("id", "=", personId);
        // The filter is on the primary id, so at most one record is expected.
        return serviceHelper.queryOne(SELECT_PROPS, new QFilter[]{qFilter});
    }

    /**
     * 设置值
     */
    private void setFieldValue(DynamicObject personDyobj) {
        if (null != personDyobj) {
            IFormView formView = this.getView();
            setPortrait(personDyobj.getString("headsculpture"));
            // The nationality id is passed as a string and used as the filter for a separate
            // country lookup.
            setCountry(personDyobj.getString("personalinfo.nationality.id"), formView);
            setGender(personDyobj.getString("personalinfo.gender"), formView);
            setLabelValue("name", personDyobj.getString("name"), formView);
            setLabelValue("empnumber", personDyobj.getString("empnumber"), formView);
            setLabelValue("adminorg", personDyobj.getString("empposinfo.adminorg.name"), formView);
            // The "job" label shows the position name and falls back to the job name when the
            // position is empty.
            setLabelValue("job", getJobOrPositionName(personDyobj), formView);
            setLabelValue("credentialstype", personDyobj.getString("credentialstype.name"), formView);
            setLabelValue("credentialsnumber", personDyobj.getString("credentialsnumber"), formView);
            setLabelValue("phone", personDyobj.getString("personalinfo.phone"), formView);
            setJobLevelAndGraderValue("joblevelandgrade", personDyobj);
            // A null date leaves the model value and the "no join date" label untouched.
            setDateValue("joincompanydate", personDyobj.getDate("personalinfo.joincompanydate"), formView);
            // The value is read with get rather than getString because it is stored in the model
            // as is, not shown as text.
            setWorkPlace(personDyobj.get("personalinfo.workplace"), formView);
        }
    }

    /**
     * 获取需要显示的岗位或职位
     */
    private String getJobOrPositionName(DynamicObject personDyobj) {
        // For example, an empty position and a job named "Analyst" give "Analyst"; if both are
        // empty, the empty value goes to setLabelValue, which hides the label.
        String name = personDyobj.getString("empposinfo.position.name");
        if (SWCStringUtils.isEmpty(name)) {
            // 获取职位
            name = personDyobj.getString("empposinfoent.job.name");
        }
        return name;
    }

    /**
     * 设置入职日期
     */
    private void setDateValue(String fieldKey, Date date, IFormView formView) {
        // This only hides the placeholder label and never shows it again, so its visibility when
        // there is a date relies on the form design.
        if (null != date) {
            this.getModel().setValue(fieldKey, date);
            formView.setVisible(Boolean.FALSE, LBL_NON_INSERT_DATE);
        }
    }

    /**
     * 设置当前任职单位
     */
    private void setWorkPlace(Object workPlace, IFormView formView) {
        // The field is written even when the value is null, which clears it. The placeholder label
        // is then switched in both directions.
        this.getModel().setValue("workplace", workPlace);
        if (null != workPlace) {
            formView.setVisible(Boolean.FALSE, LBL_NON_INSERT_WORKPLACE);
        } else {
            formView.setVisible(Boolean.TRUE, LBL_NON_INSERT_WORKPLACE);
        }
    }

    /**
     * 设置性别
     */
    private void setGender(String gender, IFormView formView) {
        Image genderImg = this.getControl("gender");
        if (null != gender) {
            // Code "1" shows the male icon and "2" the female icon. Code "0", any other code, or a
            // null gender hides the image.
            switch (gender) {
                case "1":
                    formView.setVisible(Boolean.TRUE, "gender");
                    // 男
                    genderImg.setUrl("/icons/pc/label/male.png");
                    break;
                case "2":
                    formView.setVisible(Boolean.TRUE, "gender");
                    // 女
                    genderImg.setUrl("/icons/pc/label/female_16_16.png");
                    break;
                case "0":
                default:
                    // 未知
                    formView.setVisible(Boolean.FALSE, "gender");
                    break;
            }
        } else {
            formView.setVisible(Boolean.FALSE, "gender");
        }
    }

    /**
     * 设置国籍
     */
    private void setCountry(String countryId, IFormView formView) {
        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper("bd_country");
        QFilter qFilter = new QFilter("id", "=", countryId);
        DynamicObject countryDyobj = dataServiceHelper.queryOne("logo",
                new QFilter[]{qFilter});
        // When no country row matches the id, the flag image is hidden instead of keeping a stale
        // logo.
        if (null != countryDyobj) {
            Image portrait = this.getControl("country");
            portrait.setUrl(countryDyobj.getString("logo"));
            formView.setVisible(Boolean.TRUE, "country");
        } else {
            formView.setVisible(Boolean.FALSE, "country");
        }
    }

    /**
     * 设置人员头像
     */
    private void setPortrait(String portraitUrl) {
        Image portrait = this.getControl("headsculpture");
        if (!SWCStringUtils.isEmpty(portraitUrl)) {
            // A stored portrait path is expanded to a full URL. An empty path falls back to the
            // bundled default avatar.
            portrait.setUrl(SWCImageUrlUtil.getImageFullUrl(portraitUrl));
        } else {
            portrait.setUrl("/images/pc/emotion/default_person_82_82.png");

        }
    }


    /**
     * 设置字段value
     */
    private void setLabelValue(String fieldKey, String value, IFormView formView) {
        Label label = this.getControl(fieldKey);
        // An empty value hides the whole label instead of showing blank text. Nothing here shows
        // the label again.
        if (!SWCStringUtils.isEmpty(value)) {
            label.setText(value);
        } else {
            formView.setVisible(Boolean.FALSE, fieldKey);
        }
    }

    /**
     * 专门用来设置职级和职等的字段  职级-职等
     */
    private void setJobLevelAndGraderValue(String fieldKey, DynamicObject personDyobj) {
        Label label = this.getControl(fieldKey);
        String jobLevel = personDyobj.getString("empposinfoent.joblevel.name");
        String jobGrade = personDyobj.getString("empposinfoent.jobgrade.name");
        StringBuilder result = new StringBuilder();
        // 如果职等和职级都为空则隐藏
        if (SWCStringUtils.isEmpty(jobLevel) && SWCStringUtils.isEmpty(jobGrade)) {
            this.getView().setVisible(Boolean.FALSE, fieldKey);
            return;
        }
        // 职等和职级其中一个不为空则显示
        this.getView().setVisible(Boolean.TRUE, fieldKey);
        if (SWCStringUtils.isEmpty(jobLevel)) {
            result.append(ResManager.loadKDString("未填写", "PersonPreviewPlugin_0", "swc-hsas-formplugin", new Object[0]));
        } else {
            result.append(jobLevel);
        }
        result.append('-');
        if (SWCStringUtils.isEmpty(jobGrade)) {
            result.append(ResManager.loadKDString("未填写", "PersonPreviewPlugin_0", "swc-hsas-formplugin", new Object[0]));
        } else {
            result.append(jobGrade);
        }
        label.setText(result.toString());
    }
}
