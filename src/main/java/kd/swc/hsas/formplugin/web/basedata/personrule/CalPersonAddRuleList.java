/*
 * Adjusts the rule list: the org filter starts with no default, the "preview" column shows a
 * localized "预览" link text, and clicking that link opens a preview. The click loads the focused
 * rule from "hsas_calperaddcfg" and checks the current user's permission on the rule's org. It
 * then shows either a no-permission tip or a modal "hsas_previewpersoncfg" form with the rule's
 * content and org.
 */
package kd.swc.hsas.formplugin.web.basedata.personrule;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListView;
import kd.swc.hsas.business.person.PersonPermissionHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 列表页
 */
public class CalPersonAddRuleList extends SWCDataBaseList {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            // 设置组织过滤默认值为空
            if (SWCStringUtils.equals(commonFilterColumn.getFieldName(), "org.name")) {
                // An empty-string default leaves the org filter without a preselected value when
                // the list opens.
                commonFilterColumn.setDefaultValues(new Object[] {""});
            }
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        // The preview column holds no stored value, so each cell's display text is set to the
        // localized word here.
        if ("preview".equals(columnDesc.getFieldKey())) {
            e.setFormatValue(ResManager.loadKDString("预览", "CalPersonAddRuleList_0", "swc-hsas-formplugin"));
        }
    }

    /**
     * 预览事件
     *
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        // 预览
        if (SWCStringUtils.equals(fieldName, "preview")) {
            // Stops the platform's default handling of the link click, so only the preview logic
            // below runs.
            args.setCancel(true);
            IListView listView = (IListView) this.getView();
            // The focused row's primary key selects the rule whose org and content drive both the
            // permission check and the preview.
            Long pk = (Long)listView.getFocusRowPkId();
            SWCDataServiceHelper ruleHelper = new SWCDataServiceHelper("hsas_calperaddcfg");
            DynamicObject rule = ruleHelper.queryOne(pk);
            // Permission is checked for the current user against the rule's own org, using the
            // fixed app and permission item ids shown for the "hsas_calperaddcfg" entity.
            boolean isHasPerm = SWCPermissionServiceHelper.hasPermission(Long.valueOf(RequestContext.get().getUserId()),
                    rule.getLong("org.id"), "/UHMBBGZQ65X",
                    "hsas_calperaddcfg", "16/IOIS53MRK");
            if (!isHasPerm) {
                this.getView().showErrorNotification(PersonPermissionHelper.getNoPermTips(ResManager.loadKDString("核算人员添加规则",
                        "CalPersonAddRuleList_1", "swc-hsas-formplugin"),ResManager.loadKDString("预览人员",
                        "CalPersonAddRuleList_2", "swc-hsas-formplugin")));
            } else {
                String ruleContent = rule.getString("rulecontent");
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("hsas_previewpersoncfg");
                // Unlike the edit form, "permEntity" is always "hsas_calperaddcfg" here, and no
                // close callback is registered, so the list gets no event when the preview closes.
                formShowParameter.setCustomParam("permEntity", "hsas_calperaddcfg");
                formShowParameter.setCustomParam("org",rule.getLong("org.id"));
                formShowParameter.setCustomParam("rulecontent", ruleContent);
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(formShowParameter);
            }
        }
    }

}
