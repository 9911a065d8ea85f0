// Host stand-in: the base-data service: the base data an organisation may use are those created by it
// or by an organisation above it (hbss_adminorg parentorg), shared downwards.
package host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;

public class BaseDataService implements IBaseDataService {
    @Override
    public QFilter getBaseDataFilter(String entity, Long orgId) {
        List<Long> orgs = new ArrayList<>();
        Object at = orgId;
        for (int depth = 0; at != null && depth < 50; depth++) {
            Long id = at instanceof DynamicObject ? ((DynamicObject) at).getLong("id") : Long.valueOf(String.valueOf(at));
            orgs.add(id);
            DynamicObject org = Store.byId("hbss_adminorg", id);
            at = org == null ? null : org.get("parentorg");
        }
        return new QFilter("createorg.id", "in", orgs);
    }
}
