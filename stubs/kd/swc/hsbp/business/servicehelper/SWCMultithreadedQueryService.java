// Stand-in for the shared library's SWCMultithreadedQueryService: a batched query over the store, run in the caller's thread.
package kd.swc.hsbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SWCMultithreadedQueryService {
    private static final SWCMultithreadedQueryService INSTANCE = new SWCMultithreadedQueryService();

    public static SWCMultithreadedQueryService getInstance() {
        return INSTANCE;
    }

    /** All rows matching the filters, in the given order (the batch size only splits the work). */
    public DynamicObject[] getData(String entity, String select, QFilter[] filters, String orderBy, int batchSize) throws InterruptedException {
        return BusinessDataServiceHelper.load(entity, select, filters, orderBy);
    }
}
