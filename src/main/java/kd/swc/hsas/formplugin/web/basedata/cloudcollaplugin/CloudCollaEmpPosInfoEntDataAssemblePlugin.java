/*
 * Finishing hook for an assembled employment-position entry row: it links the row to the cloned
 * person and employment-position records and copies labour relation type, position and effective
 * start date from the position record. It then makes the labour relation status carry that same
 * type. The person and position steps are independent, and status and enable are set in every
 * case.
 */
package kd.swc.hsas.formplugin.web.basedata.cloudcollaplugin;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.common.vo.AbstractCloudCollaExecutePlugin;

/**
 * @Description 任职记录分录云协同数据组装扩展插件
 **/
public class CloudCollaEmpPosInfoEntDataAssemblePlugin implements AbstractCloudCollaExecutePlugin {
    @Override
    public void afterAssemblePayRollActDyobjs(Map<String, DynamicObject> cloneDyobjs, Map<String, Object> commonDatas, DynamicObject dyobj) {
        DynamicObject personDyobj = cloneDyobjs.get("hsas_person");
        DynamicObject empPosInfoDyobj = cloneDyobjs.get("hsas_empposinfo");
        if (null != personDyobj) {
            // 任职记录人员字段赋值
            dyobj.set("person", personDyobj.get("id"));
        }
        if (null != empPosInfoDyobj) {
            // 任职记录字段赋值
            dyobj.set("empposinfo", empPosInfoDyobj.get("id"));
            dyobj.set("laborreltype", empPosInfoDyobj.get("laborreltype"));
            dyobj.set("position", empPosInfoDyobj.get("position"));
            dyobj.set("bsed", empPosInfoDyobj.get("posstartdate"));

            // laborreltype was just copied at 211, so the status is aligned to the position
            // record's type and not to any earlier value on the row.
            DynamicObject laborRelStatusDyobj = dyobj.getDynamicObject("laborrelstatus");
            DynamicObject laborRelTypeDyobj = dyobj.getDynamicObject("laborreltype");
            // 同步校正用工关系状态上的用工关系类型
            if (null != laborRelStatusDyobj && null != laborRelTypeDyobj) {
                laborRelStatusDyobj.set("laborreltype", laborRelTypeDyobj);
            }
        }
        // These two values are written even when neither clone is found.
        dyobj.set("status", "C");
        dyobj.set("enable", "1");
    }
}
