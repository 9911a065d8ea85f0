/*
 * List plugin that narrows F7 choices for company and position fields, both in the filter
 * container and in column filters. Company fields are limited to ids from the inherited
 * getAllTreeOrgIds, excluding admin org type number 1040_S. Position fields are limited to
 * positions whose adminorg id is in getAdminOrgIds. Each handler runs the parent's logic first,
 * then appends its own QFilter to the event's filter list.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.formplugin.web.SWCAdminOrgPermList;

public class PersonHisListPlugin extends SWCAdminOrgPermList {

    /**
     * 公司(负责组织)悬浮选择一级字段过滤
     *
     * @param args
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();

        switch (fieldName) {
            // The id and name forms of the company field get the same filter, added to the list
            // after any filters the parent put there.
            case "empposinfo.company.id":
            case "empposinfo.company.name":
                // 公司(负责组织)
                List<QFilter> companyFilters = args.getQfilters();
                QFilter companyFilter = new QFilter("id", "in", getAllTreeOrgIds());
                companyFilter.and("adminorgtype.adminorgtypest.number", "!=", "1040_S");
                companyFilters.add(companyFilter);
                break;
            case "empposinfo.position.id":
            case "empposinfo.position.name":
                // 岗位(行政组织)
                List<QFilter> positionFilters = args.getQfilters();
                QFilter positionFilter = new QFilter("adminorg.id", "in", getAdminOrgIds());
                positionFilters.add(positionFilter);
                break;
            default:
                break;
        }
    }


    /**
     * 公司(负责组织)列二级字段过滤
     *
     * @param args
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        switch (fieldName) {
            // Unlike the container handler, only the name fields match here, so an id-based column
            // filter gets no extra condition.
            case "empposinfo.company.name":
                // 公司(负责组织)
                List<QFilter> companyFilters = args.getQFilters();
                QFilter companyFilter = new QFilter("id", "in", getAllTreeOrgIds());
                companyFilter.and("adminorgtype.adminorgtypest.number", "!=", "1040_S");
                companyFilters.add(companyFilter);
                break;
            case "empposinfo.position.name":
                // 岗位(行政组织)
                List<QFilter> positionFilters = args.getQFilters();
                QFilter positionFilter = new QFilter("adminorg.id", "in", getAdminOrgIds());
                positionFilters.add(positionFilter);
                break;
            default:
                break;
        }
    }

}
