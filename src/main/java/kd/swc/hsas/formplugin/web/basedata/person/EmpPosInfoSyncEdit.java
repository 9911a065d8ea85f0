/*
 * Mirrors edits of the admin org, primary flag and position fields from this form onto a sibling
 * form that the parent view has registered under the "personflex" page-cache key. propertyChanged
 * picks those three fields and hands the first change's new value to setPageFieldValue. That
 * method finds the sibling's page id in the parent's cache, writes the value into the sibling's
 * model and pushes the update to the client.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class EmpPosInfoSyncEdit extends AbstractFormPlugin {
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {		
		String fieldKey = e.getProperty().getName(); 
		switch (fieldKey) {
		case "adminorg":
		case "isprimary":
		case "position":
			//同步变更后的值到关联界面
			ChangeData personChangeData = e.getChangeSet()[0]; 
			setPageFieldValue(this.getView(),personChangeData.getNewValue(), fieldKey, "personflex");
			break;
		default:
			break;
		}
	}
	
	/**
	 * 根据targetKey在父界面查出关联的界面，然后把传入的值赋给父界面关联的子界面的fieldKey字段 
	 * 
	 * @param formView
	 *            传入的界面
	 * @param value
	 *            待赋值的值
	 * @param fieldKey
	 *            待赋值的字段名
	 * @param targetKey
	 *            父界面缓存关联界面的key值，根据它查询出关联的界面才能正确赋值
	 */
	private void setPageFieldValue(IFormView formView, Object value, String fieldKey, String targetKey) {
		//获取与弹窗界面关联的父界面
		IFormView parentFormView = formView.getParentView();
		SWCPageCache pageCache = new SWCPageCache(parentFormView);
		String pageId = pageCache.get(targetKey, String.class);
		// A missing page id means no sibling was registered. A null value (a cleared field) is not
		// forwarded, so clearing a field here leaves the sibling unchanged.
		if (SWCStringUtils.isEmpty(pageId) || null == value) {
			return;
		}
		
		//如果关联的界面存在，且值不是 null，则更新赋值。
		IFormView targetView = parentFormView.getView(pageId);
		if (null != targetView) {
			// "isprimary" is passed as it stands; the other two fields hold referenced objects, so
			// only their "id" is set on the target model.
			if (SWCStringUtils.equals(fieldKey, "isprimary")
					){
				targetView.getModel().setValue(fieldKey, value);
			} else {
				targetView.getModel().setValue(fieldKey, ((DynamicObject) value).get("id"));
			}
			
			// Sends the target view's pending changes through this form's action channel, so the
			// sibling's screen shows the new value.
			formView.sendFormAction(targetView);
		}
	}
}
