package kd.swc.hsas.business.cal.helper;

import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.dataentity.entity.DynamicObject;
import java.util.Map;
import java.util.LinkedHashMap;

/**
 * HSASCalListHelper
 */
public class HSASCalListHelper {
    /**
     * 列表展示的薪酬项目信息（按项目编码）：itemId、name、dataType（展示类型）、scale、dataroundId、dataLength。
     * 页面已缓存（gridItemInfo）时取缓存，否则从薪酬项目读取并缓存到该页面。
     */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getGridItemInfo(Long calTaskId, String pageId) {
        SWCPageCache pageCache = new SWCPageCache(pageId);
        Map<String, Map<String, Object>> cached = pageCache.get("gridItemInfo", Map.class);
        if (cached != null) {
            return cached;
        }
        Map<String, Map<String, Object>> itemInfo = new LinkedHashMap<>(16);
        DynamicObject[] items = new SWCDataServiceHelper("hsbs_salaryitem").queryOriginalArray(
            "id,number,name,datatype.showtype,dataprecision.scale,dataround.id,datalength", new QFilter[0], "number asc");
        for (DynamicObject item : items) {
            Map<String, Object> info = new LinkedHashMap<>(8);
            info.put("itemId", item.getLong("id"));
            info.put("name", item.getString("name"));
            info.put("dataType", item.getString("datatype.showtype"));
            info.put("scale", item.getInt("dataprecision.scale"));
            info.put("dataroundId", item.getLong("dataround.id"));
            info.put("dataLength", item.get("datalength") == null ? 13 : item.getInt("datalength"));
            itemInfo.put(item.getString("number"), info);
        }
        pageCache.put("gridItemInfo", itemInfo);
        return itemInfo;
    }

    /** 标记某页面的核算列表是否处于编辑状态 */
    public void setListEditFlag(Long calTaskId, String pageId, boolean isEdit) {
        SWCAppCache.get("hsas_callist").put("listEditFlag_" + calTaskId + "_" + pageId, isEdit);
    }

    /** 核算列表的固定列（字段 → 名称），按列表顺序 */
    public Map<String, String> getFixColumnMap() {
        Map<String, String> columns = new LinkedHashMap<>(8);
        columns.put("salaryfile.number", kd.bos.dataentity.resource.ResManager.loadKDString("档案编号", "HSASCalListHelper_0", "swc-hsas-business"));
        columns.put("person.empnumber", kd.bos.dataentity.resource.ResManager.loadKDString("工号", "HSASCalListHelper_1", "swc-hsas-business"));
        columns.put("person.name", kd.bos.dataentity.resource.ResManager.loadKDString("姓名", "HSASCalListHelper_2", "swc-hsas-business"));
        columns.put("calstate", kd.bos.dataentity.resource.ResManager.loadKDString("核算状态", "HSASCalListHelper_3", "swc-hsas-business"));
        columns.put("salarystatus", kd.bos.dataentity.resource.ResManager.loadKDString("薪资状态", "HSASCalListHelper_4", "swc-hsas-business"));
        columns.put("prorationtask", kd.bos.dataentity.resource.ResManager.loadKDString("分段任务", "HSASCalListHelper_5", "swc-hsas-business"));
        return columns;
    }
}
