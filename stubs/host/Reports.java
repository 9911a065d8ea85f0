// Host stand-in: a report query as the host runs it: the filter from the form's fields, the report plug-ins'
// verifyQuery and beforeQuery, the list's query class, afterQuery; and the report list's export.
package host;

import java.util.concurrent.atomic.AtomicBoolean;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.base.BaseView;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public final class Reports {
    private Reports() {
    }

    /** Query of the report list (default "reportlistap"): refused when a plug-in's verifyQuery says no. */
    public static void query(BaseView view, String listKey) {
        ReportQueryParam param = new ReportQueryParam();
        FilterInfo filter = param.getFilter();
        view.getModel().getDataEntity().values().forEach((k, v) -> {
            if (!"id".equals(k)) {
                filter.addFilterItem(k, v);
            }
        });
        AtomicBoolean ok = new AtomicBoolean(true);
        view.fire(p -> {
            if (ok.get() && p instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) p).verifyQuery(param)) {
                ok.set(false);
            }
        });
        if (!ok.get()) {
            Journal.log("query refused");
            return;
        }
        view.fire(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).beforeQuery(param);
            }
        });
        Journal.log("query filter " + param.getFilter());
        ReportList list = view.getControl(listKey == null ? "reportlistap" : listKey);
        list.submitTask(param, null);
        view.fire(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).afterQuery(param);
            }
        });
    }

    /**
     * Steps: {"query": listKey} runs the query again; {"exportExcel": listKey} exports and logs the file;
     * {"reportGrid": listKey, "call": method, "args": [...]} is the client calling a method of the report grid.
     */
    public static void step(BaseView view, JSONObject step) {
        if (step.containsKey("reportGrid")) {
            ReportList list = view.getControl(step.getString("reportGrid"));
            Object[] args = step.containsKey("args") ? ((java.util.List<?>) Host.plain(null, step.getJSONArray("args"))).toArray() : new Object[0];
            for (java.lang.reflect.Method m : list.getClass().getMethods()) {
                if (m.getName().equals(step.getString("call")) && m.getParameterCount() == args.length) {
                    try {
                        m.invoke(list, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e.getCause());
                    }
                }
            }
        } else if (step.containsKey("query")) {
            query(view, step.getString("query"));
        } else {
            ReportList list = view.getControl(step.getString("exportExcel"));
            Journal.log("export " + list.export());
        }
    }
}
