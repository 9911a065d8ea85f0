/*
 * Fills the list's admin-organization column while rows are packaged for display. For each row,
 * the record's own id is used to query the history entity for the admin-org name under the
 * employee position info, and that name becomes the cell text; rows with no match show a localized
 * "none" text instead.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * @Description: 薪酬档案
 */
public class SalaryFileHisListPlugin extends SWCDataBaseList {

	@Override
	public void packageData(PackageDataEvent e) {
		super.packageData(e);
		ColumnDesc columnDesc = (ColumnDesc) e.getSource();
		String fieldKey = columnDesc.getFieldKey();
		
		// Only the "listadminorg" column is rewritten; every other column keeps the value the base
		// class produced.
		switch (fieldKey) {
		case "listadminorg":
			insertListAdminOrg(e);
			break;
		default:
			break;
		}
	}

	/**
	 * 绑定行政组织
	 * @param e
	 */
	private void insertListAdminOrg(PackageDataEvent e) {
		SWCDataServiceHelper adminOrgHelper = new SWCDataServiceHelper("hsas_salaryfilehis");
		Long id = e.getRowData().getLong("id");
		QFilter qAdminOrgFilter = new QFilter("id", "=", id);
		
		DynamicObject dyobj = adminOrgHelper.queryOne("empposinfo.adminorg.name",new QFilter[]{qAdminOrgFilter});
		if(null != dyobj) {
			String adminOrg = dyobj.getString("empposinfo.adminorg.name");
			e.setFormatValue(adminOrg);
		}
		else {
			e.setFormatValue(ResManager.loadKDString("无","SalaryFileHisListPlugin_0","swc-hsas-formplugin",new Object[0]));
		}
		
	}
}
