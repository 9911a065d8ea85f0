/*
 * Fills a read-only preview of one person, and of their salary file if one is given, before the
 * form binds data. It takes "personid" and "salaryfileid" from the show parameters. beforeBindData
 * queries both rows by id and hands them to setFieldValue, which fans out to helpers that set the
 * portrait, flag and gender images, the text labels and the workplace field. It then sets the
 * status badge from the salary file's status. The pay-status, payroll-group and salary-group
 * labels start hidden and become visible only when setLabelValue receives a non-empty value for
 * them.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.control.SWCLabelAp;
import kd.swc.hsbp.common.util.SWCImageUrlUtil;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 预览人员档案信息
 *
 */
public class PersonFilePreviewPlugin extends AbstractFormPlugin {

    /**
     * Key of the placeholder label that is shown when the person has no workplace.
     */
    private static final String LBL_NON_INSERT = "noninsertlbl";
    /**
     * Columns fetched for the person; dotted paths reach into related entities, and setFieldValue
     * and setJobLevelAndGraderValue read exactly these paths, so a path dropped here reads as
     * empty there.
     */
    private static final String SELECT_PERSON_PROPS = "headsculpture, empnumber, name, credentialstype.name, credentialsnumber,"
            + " personalinfo.phone, personalinfo.gender, personalinfo.workplace, personalinfo.nationality.id, personalinfo.joincompanydate,"
            + " empposinfo.adminorg.name, empposinfo.position.name, empposinfoent.job.name, empposinfoent.joblevel.name, empposinfoent.jobgrade.name";
    /**
     * Columns fetched for the salary file: status drives the badge and paystatus drives the pay
     * label.
     */
    private static final String SELECT_SALARY_FILE_PROPS = "status, payrollgroup, paystatus, empgroup";
    private static final String IMAGEAP = "imageap";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter params = this.getView().getFormShowParameter();
        Object personId = params.getCustomParam("personid");
        Object salaryFileId = params.getCustomParam("salaryfileid");
        // Hidden up front because setLabelValue can only show a label, never hide it, and the
        // salary file may be absent.
        this.getView().setVisible(false, new String[]{"paystatuslbl", "salgroup", "payrollgrouplbl"});
        // With no person id nothing is queried, and only the three salary labels above have been
        // touched.
        if (null != personId) {
            DynamicObject personDyobj = this.getPersonDyobj(personId);
            // The result may be null; setFieldValue and the status expression below both accept a
            // null salary file.
            DynamicObject salaryFileDyobj = this.getSalaryFileobj(salaryFileId);
            this.setFieldValue(personDyobj, salaryFileDyobj);

            // A missing salary file passes a null status, which hides the badge panel.
            setStatusImg(null == salaryFileDyobj ? null : salaryFileDyobj.getString("status"));
        }
    }

    /**
     * Maps a salary-file status code to the badge's icon, colour and text. "A" (pending) and "C"
     * (effective) also make "panelicon" visible. "D" (invalid) and "E" (discarded) only set the
     * image and text. Any other non-null code changes nothing, and null hides the panel.
     */
    private void setStatusImg(String status) {
        Image image = this.getControl(IMAGEAP);

        if (null != status) {
            switch (status) {
                case "A":// 待生效
                    this.getView().setVisible(true, new String[] {"panelicon"});
                    image.setUrl("/icons/pc/other/hr_dsx_24_24.png");
                    updateImgTxtMetaData("#55A0F5",
                        ResManager.loadKDString("待生效", "PersonFilePreviewPlugin_0", "swc-hsas-formplugin", new Object[0]));
                    break;
                case "C":// 已生效
                    this.getView().setVisible(true, new String[] {"panelicon"});
                    image.setUrl("/icons/pc/other/hr_yrz_24_24.png");
                    updateImgTxtMetaData("#26B175",
                        ResManager.loadKDString("已生效", "PersonFilePreviewPlugin_1", "swc-hsas-formplugin", new Object[0]));
                    break;
                case "D":// 已失效
                    image.setUrl("/icons/pc/state/pc_icon_zz.png");
                    updateImgTxtMetaData("#FC6C6A",
                        ResManager.loadKDString("已失效", "PersonFilePreviewPlugin_2", "swc-hsas-formplugin", new Object[0]));
                    break;
                case "E":// 已废弃
                    image.setUrl("/icons/pc/state/hr_delete_24_24.png");
                    updateImgTxtMetaData("#868686",
                        ResManager.loadKDString("已废弃", "PersonFilePreviewPlugin_6", "swc-hsas-formplugin", new Object[0]));
                    break;
                default:
                    break;
            }
        } else {
            this.getView().setVisible(false, new String[]{"panelicon"});
        }
    }

    /**
     * Rebuilds the "imagetxt" label's metadata at font size 14 with the given colour and text and
     * pushes it to the view. For example, status "C" gives colour "#26B175" with the localized
     * effective text.
     */
    private void updateImgTxtMetaData(String color, String content) {
        LabelAp imgTxt = new SWCLabelAp.Builder("imagetxt").setFontSize(14).build();
        imgTxt.setForeColor(color);
        imgTxt.setName(new LocaleString(content));
        this.getView().updateControlMetadata(imgTxt.getKey(), imgTxt.createControl());
    }

    /**
     * 获取人员类对象
     *
     * @param personId
     * @return
     */
    private DynamicObject getPersonDyobj(Object personId) {
        // Looks up the person by primary key, returning only the columns in SELECT_PERSON_PROPS.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_person");
        return serviceHelper.queryOne(SELECT_PERSON_PROPS, personId);
    }

    /**
     * 获取薪酬档案类对象
     *
     * @param salaryFileId
     * @return
     */
    private DynamicObject getSalaryFileobj(Object salaryFileId) {
        // Same lookup against the salary-file entity; the caller passes the id even when it is
        // null.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        return serviceHelper.queryOne(SELECT_SALARY_FILE_PROPS, salaryFileId);
    }

    /**
     * 绑定人员信息到页面
     *
     * @param personDyobj
     * @param salaryFileDyobj
     */
    private void setFieldValue(DynamicObject personDyobj, DynamicObject salaryFileDyobj) {
        // A null person binds nothing, so every control keeps its form default apart from the
        // labels hidden earlier.
        if (null != personDyobj) {
            IFormView formView = this.getView();

            this.setPortrait(personDyobj.getString("headsculpture"));
            this.setCountry(personDyobj.getString("personalinfo.nationality.id"), formView);
            this.setGender(personDyobj.getString("personalinfo.gender"), formView);
            this.setLabelValue("name", personDyobj.getString("name"), formView);
            this.setLabelValue("empnumber", personDyobj.getString("empnumber"), formView);
            this.setLabelValue("adminorg", personDyobj.getString("empposinfo.adminorg.name"), formView);
            String posInf = personDyobj.getString("empposinfo.position.name");
            String jobInf = personDyobj.getString("empposinfoent.job.name");
            String jobName = "";
            // Position takes priority over job. With position "Manager" and job "Engineer" the
            // label shows "Manager". With an empty position it shows "Engineer". With both empty
            // jobName stays "", and setLabelValue then leaves the label untouched.
            if (SWCStringUtils.isEmpty(posInf)) {
                if (!SWCStringUtils.isEmpty(jobInf)) {
                    jobName = jobInf;
                }
            } else {
                jobName = posInf;
            }
            this.setLabelValue("job", jobName, formView);
            this.setJobLevelAndGraderValue("joblevelandgrade", personDyobj, formView);
            this.setWorkPlace(personDyobj.get("personalinfo.workplace"), formView);
            // Without a salary file the pay-status, payroll-group and salary-group labels stay
            // hidden from beforeBindData.
            if (null == salaryFileDyobj) {
                return;
            }

            // 发薪状态
            this.setLabelValue("paystatuslbl",
                SWCStringUtils.equals(salaryFileDyobj.getString("paystatus"), "1")
                    ? ResManager.loadKDString("正常发薪", "PersonFilePreviewPlugin_3", "swc-hsas-formplugin", new Object[0])
                    : ResManager.loadKDString("停止发薪", "PersonFilePreviewPlugin_4", "swc-hsas-formplugin", new Object[0]),
                formView);
            // 发薪组
            this.setLabelValue("payrollgrouplbl", salaryFileDyobj.getString("payrollgroup.name"), formView);
            // 薪酬组别
            this.setLabelValue("salgroup", salaryFileDyobj.getString("empgroup.name"), formView);
        }
    }

    /**
     * 绑定国籍
     *
     * @param countryId
     * @param formView
     */
    private void setCountry(String countryId, IFormView formView) {
        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper("bd_country");
        // The nationality id arrives as a string read from the person row and is compared against
        // the country's id.
        QFilter qFilter = new QFilter("id", "=", countryId);
        DynamicObject countryDyobj = dataServiceHelper.queryOne("logo", new QFilter[]{qFilter});
        // No matching country hides the flag image instead of leaving a broken one.
        if (null != countryDyobj) {
            Image portrait = this.getControl("country");
            portrait.setUrl(countryDyobj.getString("logo"));
            formView.setVisible(true, new String[] {"country"});
        } else {
            formView.setVisible(false, new String[] {"country"});
        }
    }

    /**
     * 绑定工作地点
     *
     * @param workPlace
     * @param formView
     */
    private void setWorkPlace(Object workPlace, IFormView formView) {
        // The raw related value is written into the model field so the form renders it. A non-null
        // value hides the placeholder label and null shows it.
        this.getModel().setValue("workplace", workPlace);
        if (null != workPlace) {
            formView.setVisible(false, new String[] {LBL_NON_INSERT});
        } else {
            formView.setVisible(true, new String[] {LBL_NON_INSERT});
        }
    }

    /**
     * 绑定性别
     *
     * @param gender
     * @param formView
     */
    private void setGender(String gender, IFormView formView) {
        Image genderImg = this.getControl("gender");
        if (null != gender) {
            // Code "1" uses the male icon and "2" the female icon; "0", any other code and null
            // hide the gender image.
            switch (gender) {
                case "1":
                    genderImg.setUrl("/icons/pc/label/male.png");
                    break;
                case "2":
                    genderImg.setUrl("/icons/pc/label/female_16_16.png");
                    break;
                case "0":
                default:
                    formView.setVisible(false, new String[]{"gender"});
                    break;
            }
        } else {
            formView.setVisible(false, new String[]{"gender"});
        }
    }

    /**
     * 绑定头像
     *
     * @param portraitUrl
     */
    private void setPortrait(String portraitUrl) {
        Image portrait = this.getControl("headsculpture");
        // A stored portrait path is expanded to a full URL by SWCImageUrlUtil; a null path falls
        // back to the bundled default avatar.
        if (null != portraitUrl) {
            portrait.setUrl(SWCImageUrlUtil.getImageFullUrl(portraitUrl));
        } else {
            portrait.setUrl("/images/pc/emotion/default_person_82_82.png");
        }
    }

    /**
     * 绑定文本
     *
     * @param fieldKey
     * @param value
     * @param formView
     */
    private void setLabelValue(String fieldKey, String value, IFormView formView) {
        Label label = this.getControl(fieldKey);
        // Null or empty values leave both the text and the visibility unchanged, so this only ever
        // reveals a label.
        if (!SWCStringUtils.isEmpty(value)) {
            label.setText(value);
            formView.setVisible(true, new String[] {fieldKey});
        }
    }

    /**
     * 绑定职等和职级
     *
     * @param fieldKey
     * @param personDyobj
     * @param formView
     */
    private void setJobLevelAndGraderValue(String fieldKey, DynamicObject personDyobj, IFormView formView) {
        Label label = this.getControl(fieldKey);
        String jobLevel = personDyobj.getString("empposinfoent.joblevel.name");
        String jobGrade = personDyobj.getString("empposinfoent.jobgrade.name");
        StringBuilder result = new StringBuilder();
        // Joins level and grade with '-', putting the localized not-filled text in place of a
        // missing half. Level "P5" with no grade gives "P5-" followed by that text, and both
        // missing hides the label entirely.
        if (SWCStringUtils.isEmpty(jobLevel) && SWCStringUtils.isEmpty(jobGrade)) {
            this.getView().setVisible(false, new String[]{fieldKey});
        } else {
            if (SWCStringUtils.isEmpty(jobLevel)){
                result.append(ResManager.loadKDString("未填写", "PersonFilePreviewPlugin_5",
                    "swc-hsas-formplugin", new Object[0]));
            } else {
                result.append(jobLevel);
            }
            result.append('-');
            if (SWCStringUtils.isEmpty(jobGrade)){
                result.append(ResManager.loadKDString("未填写", "PersonFilePreviewPlugin_5",
                    "swc-hsas-formplugin", new Object[0]));
            } else {
                result.append(jobGrade);
            }
            label.setText(result.toString());
        }
    }
}
