// Stand-in for the host platform's list view: a list page whose selected rows carry their bill status and main org.
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.base.BaseView;

public class ListView extends AbstractListView {
    public ListView(FormShowParameter parameter, BaseView parent) {
        super(parameter, parent);
    }

    /** The selection also carries each row's bill status and main org, as the host's list rows do. */
    @Override
    public void select(java.util.List<Object> pks) {
        super.select(pks);
        for (kd.bos.entity.datamodel.ListSelectedRow row : getSelectedRows()) {
            for (kd.bos.dataentity.entity.DynamicObject data : getRows()) {
                if (host.Values.same(data.getPkValue(), row.getPrimaryKeyValue())) {
                    row.setBillStatus(data.containsProperty("billstatus") ? data.getString("billstatus") : data.getString("status"));
                    String org = host.Store.type(getEntityId()) instanceof kd.bos.entity.MainEntityType
                        ? ((kd.bos.entity.MainEntityType) host.Store.type(getEntityId())).getMainOrg() : null;
                    kd.bos.dataentity.entity.DynamicObject orgObj = org == null ? null : data.getDynamicObject(org);
                    row.setMainOrgId(orgObj == null ? null : orgObj.getLong("id"));
                }
            }
        }
    }
}
