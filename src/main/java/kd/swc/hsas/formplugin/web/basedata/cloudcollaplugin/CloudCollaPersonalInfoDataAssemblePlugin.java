/*
 * Finishing hook for an assembled personal-info record: when a person clone exists it links that
 * person and uses their birthday as the effective date, then always sets status and enable.
 */
package kd.swc.hsas.formplugin.web.basedata.cloudcollaplugin;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.common.vo.AbstractCloudCollaExecutePlugin;

/**
 * @Description 人员档案云协同数据组装扩展插件
 **/
public class CloudCollaPersonalInfoDataAssemblePlugin implements AbstractCloudCollaExecutePlugin {

    @Override
    public void afterAssemblePayRollActDyobjs(Map<String, DynamicObject> cloneDyobjs, Map<String, Object> commonDatas, DynamicObject dyobj) {
        DynamicObject personDyobj = cloneDyobjs.get("hsas_person");
        if (null != personDyobj) {
            // 人员信息字段赋值
            dyobj.set("person", personDyobj.get("id"));
            // 生效日期为人员档案生日
            dyobj.set("bsed", personDyobj.get("birthday"));
        }
        // These are written even when no person clone is found, so the record still gets status C
        // and enable 1.
        dyobj.set("status", "C");
        dyobj.set("enable", "1");
    }
}
