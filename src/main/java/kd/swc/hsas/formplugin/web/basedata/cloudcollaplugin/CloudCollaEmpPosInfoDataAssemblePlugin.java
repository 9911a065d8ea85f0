/*
 * Finishing hook for an assembled employment-position record: it copies the person id and birthday
 * from the cloned hsas_person object, aligns the position's administrative organisation with the
 * record's own, and clears an end date of 2199-12-31. It then sets the effective date to the
 * position start date and fixes status and enable. Only the person-based steps depend on the clone
 * being present.
 */
package kd.swc.hsas.formplugin.web.basedata.cloudcollaplugin;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.AbstractCloudCollaExecutePlugin;

/**
 * @Description 云协同任职记录数据组装扩展插件
 **/
public class CloudCollaEmpPosInfoDataAssemblePlugin implements AbstractCloudCollaExecutePlugin {

    @Override
    public void afterAssemblePayRollActDyobjs(Map<String, DynamicObject> cloneDyobjs, Map<String, Object> commonDatas, DynamicObject dyobj) {
        DynamicObject personDyobj = cloneDyobjs.get("hsas_person");
        if (null != personDyobj) {
            // 任职记录人员字段赋值
            dyobj.set("person", personDyobj.get("id"));
            // 生日
            dyobj.set("birthday", personDyobj.get("birthday"));
            DynamicObject positionDyobj = dyobj.getDynamicObject("position");
            DynamicObject adminOrgDyobj = dyobj.getDynamicObject("adminorg");
            // 同步校正任职记录上岗位字段的行政组织
            if (null != positionDyobj && null != adminOrgDyobj) {
                // The position object is changed in place, so any holder of the same object sees
                // the corrected organisation. Nothing happens if either side is missing.
                positionDyobj.set("adminorg", adminOrgDyobj);
            }
        }
        {
            Date posEndDate = dyobj.getDate("posenddate");
            if (null != posEndDate) {
                // 任职结束日期为默认值则清空
                if (SWCStringUtils.equals(SWCDateTimeUtils.getDateStrWithoutMin(posEndDate),
                        "2199-12-31")) {
                    dyobj.set("posenddate", null);
                }
            }
        }
        // This runs whether or not a person clone exists; a null posstartdate gives a null bsed.
        dyobj.set("bsed", dyobj.get("posstartdate"));
        dyobj.set("status", "C");
        dyobj.set("enable", "1");
    }
}
