/*
 * Copies edits made in a person sub-form to sibling forms under the same parent view. Changes to
 * phone, personal email and gender are written to the parent's "personflex" child form, and
 * changes to the company join date and work start date are handed to
 * PersonHelper.setEmpPosInfoPageValue. Other fields are ignored. Only the first change row of each
 * event is read.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import java.util.Date;

import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.business.person.PersonHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * kd.swc.hsas.formplugin.web.basedata.person.PersonalInfoSyncEdit
 * 子表单-人员信息同步编辑
 */
public class PersonalInfoSyncEdit extends AbstractFormPlugin {

    /**
     * 属性变化触发事件
     *
     * @param e 参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            case "phone":
            case "peremail":
            case "gender":
                ChangeData changeData = e.getChangeSet()[0];
                // The new value is cast to String for all three fields, so null values are passed
                // through unchanged.
                this.setPersonPageValue(this.getView(), (String) changeData.getNewValue(), fieldKey);
                break;
            case "joincompanydate":
            case "beginservicedate":
                ChangeData changeDate = e.getChangeSet()[0];
                Date date = (Date) changeDate.getNewValue();
                PersonHelper.setEmpPosInfoPageValue(getView(), fieldKey, date);
                break;
            default:
                break;
        }
    }


    /**
     * Finds the child page id that the parent view cached under "personflex". With an empty id or
     * no matching view, it returns without writing anything. After writing, sendFormAction pushes
     * the change made on the other view from this one.
     */
    private void setPersonPageValue(IFormView myLocalView, String value, String fieldName) {
        IFormView parentView = myLocalView.getParentView();
        SWCPageCache pageCache = new SWCPageCache(parentView);
        String pageId = pageCache.get("personflex", String.class);
        if (SWCStringUtils.isEmpty(pageId)) {
            return;
        }
        IFormView pagePersonView = parentView.getView(pageId);
        if (null != pagePersonView) {
            pagePersonView.getModel().setValue(fieldName, value);
            myLocalView.sendFormAction(pagePersonView);
        }
    }
}
