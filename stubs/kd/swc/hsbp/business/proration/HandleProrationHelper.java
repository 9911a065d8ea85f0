// Stand-in for the shared library's HandleProrationHelper.
package kd.swc.hsbp.business.proration;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class HandleProrationHelper {
    /** The calculation records of a payroll task for the given salary files. */
    public static DynamicObject[] queryCalTableIdList(Long calTaskId, List<Long> salaryFileIds) {
        return BusinessDataServiceHelper.load("hsas_caltable", "id", new QFilter[] {new QFilter("caltask.id", "=", calTaskId),
            new QFilter("salaryfile.id", "in", salaryFileIds)});
    }
}
