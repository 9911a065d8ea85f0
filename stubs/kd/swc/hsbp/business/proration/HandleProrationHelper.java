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

    /** "yyyy-MM-dd HH:mm:ss" text as a date; null for blank text. */
    public static java.util.Date turnStrToDateTime(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text.trim());
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    /** The running proration of a task goes on in the background of the main page: noted in the app cache "SWC_CAL". */
    public static void storeProrationTasktoBackground(Long calTaskId, kd.bos.form.IFormView view, String mainPageId) {
        kd.swc.hsbp.common.cache.SWCAppCache.get("SWC_CAL").put("handle_background_" + calTaskId, mainPageId);
        host.Journal.log("background proration task " + calTaskId + " on page " + mainPageId);
    }
}
