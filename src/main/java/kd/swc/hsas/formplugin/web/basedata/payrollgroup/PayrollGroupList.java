/*
 * Limits the pay-subject choices in the payroll-group list's filter container and column filters
 * to base data visible to the organisation cached under "createOrg". Both handlers apply the same
 * rule, and each adds no filter when that cache entry is blank or the helper returns null.
 */
package kd.swc.hsas.formplugin.web.basedata.payrollgroup;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

public class PayrollGroupList extends AbstractListPlugin {

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		String fieldName = args.getFieldName();
		switch (fieldName) {
		case "paysubject.id":
		case "paysubject.name":
			// The cached value is parsed with Long.valueOf and passed to the hsbs_paysubject
			// visibility filter.
			String createOrg = getPageCache().get("createOrg");
			QFilter orgFilter = null;
			if(StringUtils.isNotBlank(createOrg)) {
				orgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_paysubject", Long.valueOf(createOrg));
			}
			if (orgFilter != null) {
				args.addCustomQFilter(orgFilter);
			}
			break;
		}
	}
	
	@Override
	public void filterColumnSetFilter(SetFilterEvent args) {
		// Applies the filter-container rule again for the pay-subject id and name column filters.
		String fieldName = args.getFieldName();
		switch (fieldName) {
		case "paysubject.id":
		case "paysubject.name":
			String createOrg = getPageCache().get("createOrg");
			QFilter orgFilter = null;
			if(StringUtils.isNotBlank(createOrg)) {
				orgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_paysubject", Long.valueOf(createOrg));
			}
			if (orgFilter != null) {
				args.addCustomQFilter(orgFilter);
			}
			break;
		}
	}
	
}
