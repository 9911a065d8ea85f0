/*
 * Restricts the administrative organization filter of a report query to the organizations the user
 * is permitted to see. When the filter container initializes, each common filter column on the
 * administrative organization's number or name has its combo items replaced by permitted
 * organizations, each with its id as value and its name as caption. Subclasses change the property
 * inspected by overriding getAdminOrgPermFilterField.
 */
package kd.swc.hsas.formplugin.web.cal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCCommonFilterUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 描述：报表查询过滤条件插件<br>
 */

public class HSASCalTableFilterContainerPlugin extends AbstractFormPlugin implements FilterContainerInitListener {
    @Override
    public void initialize() {
        super.initialize();
        // 增加过滤条件初始化事件监听
        FilterContainer fc = (FilterContainer) this.getControl("filtercontainerap");
        if (null != fc) {
            fc.addFilterContainerInitListener(this);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitEvent args) {
        // 管理组织字段需要根据管理组织上来的权限
        List<FilterColumn> filterColumnList = args.getCommonFilterColumns();
        String adminorgProp = this.getAdminOrgPermFilterField();
        for (FilterColumn filterColumn : filterColumnList) {
            // Only fields named "<prop>.number" or "<prop>.name" are rebuilt, e.g.
            // "adminorg.number"; all other columns keep their own settings.
            if (!SWCStringUtils.equals(adminorgProp + ".number", filterColumn.getFieldName()) && !SWCStringUtils.equals(adminorgProp + ".name", filterColumn.getFieldName())) {
                continue;
            }
            // The permitted id list and the "hbss_adminorg" query run inside the loop, so they are
            // repeated for each matching column.
            List<Long> prmIdList = SWCCommonFilterUtils.getAdminOrgPermIdList();
            QFilter filter = new QFilter("id", "in", prmIdList);
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hbss_adminorg");
            DynamicObjectCollection adminorgCollection = helper.queryOriginalCollection("id,name", new QFilter[]{filter});
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            List<ComboItem> combos = new ArrayList<>();
            if (null != adminorgCollection) {
                for (DynamicObject adminorg : adminorgCollection) {
                    if (adminorg == null) continue;
                    ComboItem item = new ComboItem();
                    item.setCaption(new LocaleString(adminorg.getString("name")));
                    // Both the number and the name column receive the id as the value and the name
                    // as the caption.
                    item.setValue(String.valueOf(adminorg.get("id")));
                    combos.add(item);
                }
            }

            // When the query returns null, the column is given an empty list and offers no
            // choices.
            commonFilterColumn.setComboItems(combos);
        }

    }

    // 获取管理组织对应的过滤字段
    protected String getAdminOrgPermFilterField() {
        // Subclasses return another property name here; the ".number" and ".name" suffixes are
        // appended to whatever is returned.
        return "adminorg";
    }
}
