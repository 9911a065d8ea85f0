package kd.swc.hsas.business.salaryrpt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.format.DateFormatObject;
import kd.bos.entity.format.FormatObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.inte.api.IInteService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * SalaryRptService
 */
public class SalaryRptService {

    private static final String SALARY_ITEM_CACHE = "salaryItemCache";

    /** The salary-item selection kept in the report's page cache (itemcache: the item ids, in order); null when none. */
    public Map<String, Object> getSalaryItemCache(IFormView reportView) {
        String json = reportView.getPageCache().get(SALARY_ITEM_CACHE);
        if (json == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        JSONObject obj = JSON.parseObject(json);
        obj.forEach((k, v) -> map.put(k, v instanceof java.util.List ? new ArrayList<Object>((java.util.List<?>) v) : v));
        return map;
    }

    public void updateSalaryItemCache(IFormView reportView, Map<String, Object> cacheMap) {
        reportView.getPageCache().put(SALARY_ITEM_CACHE, JSON.toJSONString(cacheMap));
    }

    private static final String SCHEME_ENTITY = "hsas_salarydetailscheme";

    /**
     * The current user's display setting of a report type (hsas_salaryrptdisset: isshowtotal, sumtypesign,
     * isshowzero, isshownull, ...); empty when none is saved.
     */
    public Map<String, Object> getDisplaySetting(IFormView view, int rptType) {
        Map<String, Object> setting = new HashMap<>();
        QFilter filter = new QFilter("rpttype", "=", String.valueOf(rptType)).and("creator.id", "=", currentUserId());
        DynamicObject row = new SWCDataServiceHelper("hsas_salaryrptdisset").queryOne("*", new QFilter[] {filter});
        if (row != null) {
            row.values().forEach((k, v) -> setting.put(k, v));
        }
        return setting;
    }

    /** The current user's default display scheme of the report, or null. */
    public static DynamicObject queryDefaultScheme(String reportFormId) {
        QFilter filter = new QFilter("reportformid", "=", reportFormId).and("isdefault", "=", Boolean.TRUE)
            .and("creator.id", "=", currentUserId());
        return new SWCDataServiceHelper(SCHEME_ENTITY).queryOne("*", new QFilter[] {filter});
    }

    /** The display scheme with its columns, or null when it was deleted. */
    public static DynamicObject queryRptDisplaySchemeObj(Long schemeId) {
        return schemeId == null ? null : new SWCDataServiceHelper(SCHEME_ENTITY).queryOne("*", schemeId);
    }

    /** The current user's date format. */
    public static FormatObject getDateFormat() {
        IInteService inteService = ServiceFactory.getService(IInteService.class);
        FormatObject format = new FormatObject();
        format.setDateFormat(new DateFormatObject(String.valueOf(inteService.getUserFormat(currentUserId()).get("dateFormat"))));
        return format;
    }

    private static Long currentUserId() {
        return Long.valueOf(RequestContext.get().getUserId());
    }
}
