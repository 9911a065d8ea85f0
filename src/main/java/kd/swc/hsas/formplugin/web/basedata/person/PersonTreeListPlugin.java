/*
 * Narrows the selectable values in a person list that sits on an admin-org tree. In both F7
 * selection and column filtering, company choices are limited to the tree's org ids, excluding
 * admin-org type "1040_S". Position choices are limited to those whose admin org is among
 * `getAdminOrgIds()`. Each filter is appended to the event's own list after the superclass has
 * handled the event.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.formplugin.web.SWCAdminOrgTreeList;

/**
 * 人员查询列表
 */
public class PersonTreeListPlugin extends SWCAdminOrgTreeList {
    public static final String FIELD_ADMINORG = "adminorg.id";

    /**
     * Supplies the field path that the superclass uses for admin-org permission filtering on this
     * list.
     */
    protected String getAdminOrgPermFilterField() {
        String field = "empposinfo.adminorg";

        return field;
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // F7 selection handles both the id and the name variant of each field. Any other field
        // name passes through with only the superclass filters.
        switch (fieldName) {
            case "empposinfo.company.id":
            case "empposinfo.company.name":
                List<QFilter> companyFilters = args.getQfilters();
                QFilter companyFilter = new QFilter("id", "in", this.getAllTreeOrgIds());
                companyFilter.and("adminorgtype.adminorgtypest.number", "!=", "1040_S");
                companyFilters.add(companyFilter);
                break;
            case "empposinfo.position.id":
            case "empposinfo.position.name":
                List<QFilter> positionFilters = args.getQfilters();
                QFilter positionFilter = new QFilter("adminorg.id", "in", this.getAdminOrgIds());
                positionFilters.add(positionFilter);
                break;
            default:
                break;
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        switch (fieldName) {
            // Column filtering reacts only to the name fields, with the same company and position
            // conditions as the F7 case above.
            case "empposinfo.company.name":
                List<QFilter> companyFilters = args.getQFilters();
                QFilter companyFilter = new QFilter("id", "in", getAllTreeOrgIds());
                companyFilter.and("adminorgtype.adminorgtypest.number", "!=", "1040_S");
                companyFilters.add(companyFilter);
                break;
            case "empposinfo.position.name":
                List<QFilter> positionFilters = args.getQFilters();
                QFilter positionFilter = new QFilter("adminorg.id", "in", this.getAdminOrgIds());
                positionFilters.add(positionFilter);
                break;
            default:
                break;
        }
    }

}
