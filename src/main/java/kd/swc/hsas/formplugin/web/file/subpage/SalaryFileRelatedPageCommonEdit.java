/*
 * After a refresh on a page embedded in the salary file's related-info view, checks whether any
 * records of the matching bill remain for the current salary file and closes the page when none
 * do. The bill entity is looked up in a constant map by the target key the page was opened into.
 * The salary file id comes from the parent view or, if that is empty, from this page's own
 * parameters.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.constants.SalaryFileConstants;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

public class SalaryFileRelatedPageCommonEdit extends SWCDataBaseEdit {

    private static final String OP_REFRESH = "refresh";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (OP_REFRESH.equals(operateKey)) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String flexKey = formShowParameter.getOpenStyle().getTargetKey();
            String billFormId = (String) SalaryFileConstants.PERSON_RELATED_LIST_PAGES.get(flexKey);
            IFormView parentView = this.getView().getParentView();//关联信息精灵页面
            String personId = (String)parentView.getFormShowParameter().getCustomParam("salaryfileid");
            // Lookup order matters: the parent's "salaryfileid" is tried first, and this page's
            // own parameter is used only when the parent's value is empty.
            if (SWCStringUtils.isEmpty(personId)) {//关联信息精灵页面再嵌套精灵页的情况
                personId = (String)this.getView().getFormShowParameter().getCustomParam("salaryfileid");
            }

            SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper(billFormId);
            QFilter filter = new QFilter("salaryfile.id", "=", personId);
            DynamicObject[] dynamicObjects = swcDataServiceHelper.query(new QFilter[]{filter});
            //当单据列表页面无数据时，关闭当前页面
            if (dynamicObjects == null || dynamicObjects.length == 0) {
                this.getView().invokeOperation("close");
            }
        }
    }
}
