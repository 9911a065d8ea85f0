/*
 * Forwards job changes from the sub-record page to the sibling person page. The new job's id is
 * written into the same field on the view whose page id the parent cached under personflex, and
 * the update is pushed to the client. Nothing happens if there is no parent, no cached id, no such
 * view, or the job was cleared.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 任职经历子表编辑页面插件
 *
 */
public class EmpPosInfoEntSyncEdit extends AbstractFormPlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            case "job":
                // Only the first change entry is used.
                ChangeData changeData = e.getChangeSet()[0];
                setPersonPageValue(changeData.getNewValue(), fieldKey);
                break;
        }
    }

    /**
     * 设置任职经历子表关联的任职经历基本信息页面的指定字段的值
     */
    private void setPersonPageValue(Object value, String fieldKey) {
        IFormView formView = this.getView();
        IFormView parentFormView = formView.getParentView();
        if (null != parentFormView) {
            SWCPageCache pageCache = new SWCPageCache(parentFormView);
            String personPageId = pageCache.get("personflex", String.class);
            if (!SWCStringUtils.isEmpty(personPageId) && null != value) {
                IFormView personFormView = parentFormView.getView(personPageId);
                if (null != personFormView) {
                    // The new value is the selected base-data object, so its id is set rather than
                    // the object.
                    personFormView.getModel().setValue(fieldKey, ((DynamicObject) value).get("id"));
                    formView.sendFormAction(personFormView);
                }
            }
        }
    }
}
