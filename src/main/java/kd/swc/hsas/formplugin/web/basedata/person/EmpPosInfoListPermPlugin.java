/*
 * Narrows list filter pickers and column filters to the admin org tree the user may see, taken
 * from getAllTreeOrgIds in the parent class. Company and admin org choices are limited to ids in
 * that tree, and companies also exclude one admin org type number. Positions are limited to those
 * whose admin org is in the tree.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.formplugin.web.SWCAdminOrgPermList;

/**
 * 任职经历单据列表插件
 *
 */
public class EmpPosInfoListPermPlugin extends SWCAdminOrgPermList {
	
	// 权限计算 - 列表插件 - 支持f7过滤
	
	
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		// The parent's filtering runs first; these filters are appended to the same list.
		super.filterContainerBeforeF7Select(args);
		String SettingField = args.getFieldName();
		switch (SettingField) {
		 	// The id and name fields of one object get the same filter.
		 	case "company.id":
		 	case "company.name":
			List<QFilter> qFilters = args.getQfilters();
			QFilter q = new QFilter("id","in",getAllTreeOrgIds());
			q.and("adminorgtype.adminorgtypest.number","!=","1040_S");
			qFilters.add(q);
			break;
		 	case "adminorg.id":
		 	case "adminorg.name":
		 	 List<QFilter> qFiltersAdd = args.getQfilters();
			QFilter qAdd = new QFilter("id","in",getAllTreeOrgIds());
			qFiltersAdd.add(qAdd);
			break;
		 	case "position.id":
		 	case "position.name":
			List<QFilter> qFilterPo = args.getQfilters();
			QFilter qPo = new QFilter("adminorg.id","in",getAllTreeOrgIds());
			qFilterPo.add(qPo);
			break;
		}
	}

	@Override
	public void filterColumnSetFilter(SetFilterEvent args) {
		super.filterColumnSetFilter(args);
		String SettingField = args.getFieldName();
		switch (SettingField) {
		 	// In column filters, only the name field of company and position is handled, while
		 	// admin org handles both id and name.
		 	case "company.name":
			List<QFilter> qFilters = args.getQFilters();
			QFilter q = new QFilter("id","in",getAllTreeOrgIds());
			q.and("adminorgtype.adminorgtypest.number","!=","1040_S");
			qFilters.add(q);
			break;
		 	case "adminorg.id":
		 	case "adminorg.name":
		 	 List<QFilter> qFiltersAdd = args.getQFilters();
			QFilter qAdd = new QFilter("id","in",getAllTreeOrgIds());
			qFiltersAdd.add(qAdd);
			break;
		 	case "position.name":
			List<QFilter> qFilterPo = args.getQFilters();
			QFilter qPo = new QFilter("adminorg.id","in",getAllTreeOrgIds());
			qFilterPo.add(qPo);
			break;
		}
	}

}
