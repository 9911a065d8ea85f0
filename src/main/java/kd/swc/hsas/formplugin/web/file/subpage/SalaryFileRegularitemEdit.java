/*
 * When the standard salary item changes to a non-null value, copies its calculation frequency and
 * currency ids into the regular-item form. Only fields that are still empty are filled, and the
 * view is refreshed once if anything was set; clearing the item changes nothing.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class SalaryFileRegularitemEdit extends SalaryMultiBoEdit {
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if (STANDARD_ITEM.equals(name)) {
			ChangeData[] changeSet = e.getChangeSet();
			ChangeData changeData = changeSet[0];
			Object newValue = changeData.getNewValue();
			if (newValue != null) {
				DynamicObject salaryStandardItem = (DynamicObject) newValue;
				setRefProp(salaryStandardItem);
			}
		}
	}
	
	/**
	 * A value the user already chose is never overwritten, and updateView avoids a refresh when
	 * both fields were already filled.
	 */
	private void setRefProp(DynamicObject salaryStandardItem) {
		DynamicObject salaryFileRegularItem = getModel().getDataEntity();
		boolean updateView = false;
		
		if (salaryFileRegularItem.getDynamicObject("calfrequency") == null) {
			getModel().setValue("calfrequency", salaryStandardItem.getLong("calfrequency.id"));
			updateView = true;
		}
		
		if (salaryFileRegularItem.getDynamicObject("currency") == null) {
			getModel().setValue("currency", salaryStandardItem.getLong("currency.id"));
			updateView = true;
		}
		
		if (updateView) {
			getView().updateView();
		}
	}

}
