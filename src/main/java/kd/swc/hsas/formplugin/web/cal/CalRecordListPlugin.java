/*
 * Prefills the "reportnum" fast filter of a list with the report number of the record whose id
 * arrives as the "calRecordId" custom parameter. filterContainerInit scans the fast filter
 * columns, and for that column it calls getReportNum, which queries hsas_calrecord by id.
 */
package kd.swc.hsas.formplugin.web.cal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CalRecordListPlugin extends AbstractListPlugin {
	private static final String CALRECORDID_KEY = "calRecordId";
	private static final String REPORTNUM_KEY = "reportnum";
	
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		List<FilterColumn> fastFilterColumnsList = args.getFastFilterColumns();
		// With no fast filter columns, nothing is prefilled.
		if ( !fastFilterColumnsList.isEmpty()) {
			for (FilterColumn fastFilterColumn : fastFilterColumnsList) {
				String fieldName = fastFilterColumn.getFieldName();
				switch (fieldName) {
	            case REPORTNUM_KEY:
	            	// The cast requires the custom parameter to be a Long or absent; an absent
	            	// value is skipped by the emptiness check.
	            	Long calRecordId = (Long) formShowParameter.getCustomParam(CALRECORDID_KEY);
	    			if (!SWCObjectUtils.isEmpty(calRecordId)) {
	    				String reportnum = getReportNum(calRecordId);
	    				// A blank report number leaves the column's default value unchanged.
	    				if(SWCStringUtils.isNotEmpty(reportnum))
	    					fastFilterColumn.setDefaultValue(reportnum);//默认带出对应的算发记录报表编号
	                    // The break sits inside the if; when the id is empty, control falls
	                    // through to default, which also breaks, so either path ends the switch
	                    // for that column.
	                    break;
	    			}
		    	default:break;
	            }
			}
		}
	}

	private String getReportNum(Long calRecordId) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrecord");
		String selectProperties = REPORTNUM_KEY;
		QFilter filter = new QFilter("id", "=", calRecordId);
		// Only the reportnum property of the single record with that id is selected.
		DynamicObject result = helper.queryOne(selectProperties, new QFilter[]{filter});
		return result.getString(REPORTNUM_KEY);
	}
	
	
}
