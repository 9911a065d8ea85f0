/*
 * Shows a read-only person profile card for the person whose id the caller passes in the custom
 * parameter "personid". Before data binding it hides the pay-status, salary-group and
 * payroll-group controls. It then loads one hsas_person record with every field the card needs and
 * pushes each value into an image or label control, showing or hiding controls depending on
 * whether the value is present. The nationality flag needs a second lookup in bd_country, keyed by
 * the person's nationality id.
 */
package kd.swc.hsas.formplugin.web.onhold;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCImageUrlUtil;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class PersonFilePreviewPlugin extends AbstractFormPlugin {

    private static final String LBL_NON_INSERT = "noninsertlbl";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter params = this.getView().getFormShowParameter();
        Object personId = params.getCustomParam("personid");
        // These three controls are hidden whether or not a person id was supplied.
        this.getView().setVisible(Boolean.FALSE, "paystatuslbl", "salgroup", "payrollgrouplbl");
        // Without an id the loading step is skipped, so every other control keeps its form
        // default.
        if (null != personId) {
            DynamicObject personDyobj = getPersonDyobj(personId);
            setFieldValue(personDyobj);
        }
    }

    /**
     * 获取人员档案的信息
     */
    private DynamicObject getPersonDyobj(Object personId) {

        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_person");
        // Dotted paths read fields of referenced entities; each key that setFieldValue reads must
        // be selected here.
        String selectProperties = "headsculpture, empnumber, name, credentialstype.name, credentialsnumber, personalinfo.phone, "
            + "personalinfo.gender, personalinfo.workplace, personalinfo.nationality.id, "
            + "personalinfo.joincompanydate, empposinfo.adminorg.name, empposinfo.position.name, "
            + "empposinfoent.job.name, empposinfoent.joblevel.name, empposinfoent.jobgrade.name";
        // The record is fetched by primary key and may be null, which setFieldValue tolerates.
        return serviceHelper.queryOne(selectProperties, personId);
    }

    /**
     * 给人员档案的信息赋值
     */
    private void setFieldValue(DynamicObject personDyobj) {
        // When no record is found, all controls stay as the form defined them.
        if (null != personDyobj) {
            IFormView formView = this.getView();
            // 头像
            setPortrait(personDyobj.getString("headsculpture"));
            // 隶属国家
            setCountry(personDyobj.getString("personalinfo.nationality.id"), formView);
            // 性别
            setGender(personDyobj.getString("personalinfo.gender"), formView);
            // 姓名
            setLabelValue("name", personDyobj.getString("name"), formView);
            // 工号
            setLabelValue("empnumber", personDyobj.getString("empnumber"), formView);
            // 所在部门
            setLabelValue("adminorg", personDyobj.getString("empposinfo.adminorg.name"), formView);
            // 若 职位 值为空，取 岗位
            String positionInfo = personDyobj.getString("empposinfo.position.name");
            String jobInfo = personDyobj.getString("empposinfoent.job.name");
            // Position wins over job: position "Manager" with job "Engineer" gives "Manager"; an
            // empty position with job "Engineer" gives "Engineer"; both empty give "", which
            // setLabelValue ignores, so the job label keeps its default.
            String jobLabel = SWCStringUtils.isEmpty(positionInfo) ?
                (SWCStringUtils.isEmpty(jobInfo) ? "" : jobInfo) : positionInfo;
            setLabelValue("job", jobLabel, formView);
            // 职级-职等
            setJobLevelAndGraderValue("joblevelandgrade", personDyobj, formView);
            // 工作地点 空值不展示
            setWorkPlace(personDyobj.get("personalinfo.workplace"), formView);
            // 证件类型
            setLabelValue("credentialstype", personDyobj.getString("credentialstype.name"), formView);
            // 证件号码
            setLabelValue("credentialsnumber", personDyobj.getString("credentialsnumber"), formView);
            // 手机号码
            setLabelValue("phoneno", personDyobj.getString("personalinfo.phone"), formView);
        }

    }

    /**
     * 设置人员档案主档国籍
     */
    private void setCountry(String countryId, IFormView formView) {
        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper("bd_country");
        // Only the logo is needed; the flag is shown when a matching country row exists and hidden
        // otherwise.
        QFilter qFilter = new QFilter("id", "=", countryId);
        DynamicObject countryDyobj = dataServiceHelper.queryOne("logo", new QFilter[]{qFilter});
        if (null != countryDyobj) {
            Image portrait = getControl("country");
            portrait.setUrl(countryDyobj.getString("logo"));
            formView.setVisible(Boolean.TRUE, "country");
        } else {
            formView.setVisible(Boolean.FALSE, "country");
        }
    }

    /**
     * 设置工作地点
     */
    private void setWorkPlace(Object workPlace, IFormView formView) {
        // The workplace is written to the model even when null; the noninsertlbl placeholder label
        // is shown only when there is no workplace.
        this.getModel().setValue("workplace", workPlace);
        if (null != workPlace) {
            formView.setVisible(Boolean.FALSE, LBL_NON_INSERT);
        } else {
            formView.setVisible(Boolean.TRUE, LBL_NON_INSERT);
        }
    }

    /**
     * 设置性别
     */
    private void setGender(String gender, IFormView formView) {
        Image genderImg = getControl("gender");
        // 0 保密 1 男 2 女
        if (null != gender) {
            switch (gender) {
                case "1":
                    genderImg.setUrl("/icons/pc/label/male.png");
                    break;
                case "2":
                    genderImg.setUrl("/icons/pc/label/female_16_16.png");
                    break;
                default:
                    formView.setVisible(Boolean.FALSE, "gender");
            }
        } else {
            formView.setVisible(Boolean.FALSE, "gender");
        }

    }

    /**
     * 设置头像
     */
    private void setPortrait(String portraitUrl) {
        Image portrait = getControl("headsculpture");
        // The stored value is turned into a full URL by SWCImageUrlUtil; a null value leaves the
        // default image.
        if (null != portraitUrl) {
            portrait.setUrl(SWCImageUrlUtil.getImageFullUrl(portraitUrl));
        }
    }

    /**
     * 给LabelAP赋值
     */
    private void setLabelValue(String fieldKey, String value, IFormView formView) {
        Label label = getControl(fieldKey);
        // An empty value changes neither the text nor the visibility, so a label hidden by default
        // stays hidden and a visible one keeps its default text.
        if (!SWCStringUtils.isEmpty(value)) {
            label.setText(value);
            formView.setVisible(Boolean.TRUE, fieldKey);
        }

    }

    /**
     * 职级-职等
     */
    private void setJobLevelAndGraderValue(String fieldKey, DynamicObject personDyobj, IFormView formView) {
        Label label = getControl(fieldKey);
        String jobLevel = personDyobj.getString("empposinfoent.joblevel.name");
        String jobGrade = personDyobj.getString("empposinfoent.jobgrade.name");
        StringBuilder result = new StringBuilder();
        // Both empty hides the label. If only one is empty, that side shows the localized "not
        // filled" text, so a level "P5" with no grade renders "P5-" followed by that text.
        if (SWCStringUtils.isEmpty(jobLevel) && SWCStringUtils.isEmpty(jobGrade)) {
            this.getView().setVisible(Boolean.FALSE, fieldKey);
            return;
        } else if (SWCStringUtils.isEmpty(jobLevel)) {
            result.append(ResManager.loadKDString("未填写", "PersonFilePreviewPlugin_5",
                    "swc-hsas-formplugin", new Object[0]));
        } else {
            result.append(jobLevel);
        }
        result.append('-');
        if (SWCStringUtils.isEmpty(jobGrade)) {
            result.append(ResManager.loadKDString("未填写", "PersonFilePreviewPlugin_5",
                    "swc-hsas-formplugin", new Object[0]));
        } else {
            result.append(jobGrade);
        }
        label.setText(result.toString());
    }
}
