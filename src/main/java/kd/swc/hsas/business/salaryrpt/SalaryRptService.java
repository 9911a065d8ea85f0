package kd.swc.hsas.business.salaryrpt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;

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
}
