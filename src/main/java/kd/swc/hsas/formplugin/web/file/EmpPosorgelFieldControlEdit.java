/*
 * Narrows the position-category picker using the employment type of the salary file named by the
 * salaryfileid custom param. Type A allows every category except the part-time code and sets
 * isprimary to true. Any other type allows only the part-time code and sets isprimary to false,
 * after which isprimary is locked. When no salary file matches, nothing is filtered, set or
 * locked.
 */
package kd.swc.hsas.formplugin.web.file;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 任职字段控制
 */
public class EmpPosorgelFieldControlEdit extends BaseEmpFieldControlEdit {

    /**
     * Category value that postcategory is compared against: the type-A branch excludes it with !=
     * and the other branch requires it with =.
     */
    private static final String PART_TIME_CODE = "1040";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        setPostTypeFilter();
    }

    /**
     * 任职类别过滤：用工类型为A时仅非兼职任职类别，否则仅兼职任职类别
     */
    private void setPostTypeFilter() {
        String salaryFileId = (String) this.getView().getFormShowParameter().getCustomParam("salaryfileid");
        SWCDataServiceHelper salaryFileServiceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter salaryFileFilter = new QFilter("id", "=", salaryFileId);
        DynamicObject salaryFileObj = salaryFileServiceHelper.queryOne("emptype", new QFilter[] { salaryFileFilter });
        if (null == salaryFileObj) {
            return;
        }
        QFilter qFilter;
        // 用工类型为A：主职为是
        if ("A".equals(salaryFileObj.getString("emptype"))) {
            qFilter = new QFilter("postcategory", "!=", PART_TIME_CODE);
            this.getModel().setValue("isprimary", Boolean.TRUE);
        } else {
            qFilter = new QFilter("postcategory", "=", PART_TIME_CODE);
            this.getModel().setValue("isprimary", Boolean.FALSE);
        }

        // 主职字段不可编辑
        this.getView().setEnable(Boolean.FALSE, new String[]{"isprimary"});

        // 任职类别过滤
        BasedataEdit posTypeStatus = this.getView().getControl("postype");
        posTypeStatus.setQFilter(qFilter);
    }
}
