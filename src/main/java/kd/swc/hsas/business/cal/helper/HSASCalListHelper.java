package kd.swc.hsas.business.cal.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * HSASCalListHelper
 */
public class HSASCalListHelper {

    /**
     * The fixed (non salary item) columns of the calc table list, by column key, in display order.
     * id, pid and prorationstatus travel with each row but are hidden.
     */
    public Map<String, String> getFixColumnMap() {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("id", "id");
        map.put("pid", "pid");
        map.put("rowseq", ResManager.loadKDString("序号", "HSASCalListHelper_0", "swc-hsas-business"));
        map.put("onholdstatus", ResManager.loadKDString("停缓发状态", "HSASCalListHelper_1", "swc-hsas-business"));
        map.put("salaryfileNum", ResManager.loadKDString("档案编号", "HSASCalListHelper_2", "swc-hsas-business"));
        map.put("personNum", ResManager.loadKDString("工号", "HSASCalListHelper_3", "swc-hsas-business"));
        map.put("personName", ResManager.loadKDString("姓名", "HSASCalListHelper_4", "swc-hsas-business"));
        map.put("calstate", ResManager.loadKDString("核算状态", "HSASCalListHelper_5", "swc-hsas-business"));
        map.put("paystate", ResManager.loadKDString("发放状态", "HSASCalListHelper_6", "swc-hsas-business"));
        map.put("allotstatus", ResManager.loadKDString("分摊状态", "HSASCalListHelper_7", "swc-hsas-business"));
        map.put("isproration", ResManager.loadKDString("是否分段", "HSASCalListHelper_8", "swc-hsas-business"));
        map.put("prorationstatus", "prorationstatus");
        return map;
    }
}
