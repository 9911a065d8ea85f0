package kd.swc.hsas.business.cal.helper;

import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.dataentity.entity.DynamicObject;
import java.util.Date;

/**
 * CalTaskNewTplHelper
 */
public class CalTaskNewTplHelper {
    /**
     * 获取模板当前日期生效的版本
     *
     * @param tplId 模板id
     * @return 版本（bsed ≤ 今天 ≤ bsled），没有时为null
     */
    public static DynamicObject getTplV(long tplId) {
        Date now = new Date();
        QFilter filter = new QFilter("boid", "=", tplId);
        filter.and("bsed", "<=", now);
        filter.and("bsled", ">=", now);
        filter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        return new SWCDataServiceHelper("hsas_caltasknewtplhis").queryOne("id,number,bsed,bsled", new QFilter[] {filter});
    }
}
