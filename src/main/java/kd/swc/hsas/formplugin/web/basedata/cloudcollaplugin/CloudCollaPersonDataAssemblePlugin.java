/*
 * Finishing hook for an assembled person record: it pulls contact and gender data from the cloned
 * personal-info record, organisation, position and primary flag from the employment-position
 * record, and job from its entry. It then fills a missing effective date from the shared nowdate
 * value. Each clone is optional and checked on its own, so a missing source only leaves its own
 * fields unset. Data source, status and enable are always fixed at the end.
 */
package kd.swc.hsas.formplugin.web.basedata.cloudcollaplugin;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.common.vo.AbstractCloudCollaExecutePlugin;

/**
 * @Description 云协同人员信息数据组装扩展插件
 **/
public class CloudCollaPersonDataAssemblePlugin implements AbstractCloudCollaExecutePlugin {

    @Override
    public void afterAssemblePayRollActDyobjs(Map<String, DynamicObject> cloneDyobjs, Map<String, Object> commonDatas, DynamicObject dyobj) {
        DynamicObject personalInfoDyobj = cloneDyobjs.get("hsas_personalinfo");
        DynamicObject empPosInfoDyobj = cloneDyobjs.get("hsas_empposinfo");
        DynamicObject empPosInfoEntDyobj = cloneDyobjs.get("hsas_empposinfoent");
        if (null != personalInfoDyobj) {
            // 人员信息人员字段赋值
            dyobj.set("personalinfo", personalInfoDyobj.get("id"));
            // 性别
            dyobj.set("gender", personalInfoDyobj.get("gender"));
            // 手机号码
            dyobj.set("phone", personalInfoDyobj.get("phone"));
            // 邮箱
            dyobj.set("peremail", personalInfoDyobj.get("peremail"));
        }
        if (null != empPosInfoDyobj) {
            // 任职记录字段赋值及行政组织
            dyobj.set("empposinfo", empPosInfoDyobj.get("id"));
            // 行政组织
            dyobj.set("adminorg", empPosInfoDyobj.get("adminorg"));
            // 岗位
            dyobj.set("position", empPosInfoDyobj.get("position"));
            // 是否主任职
            dyobj.set("isprimary", empPosInfoDyobj.get("isprimary"));
        }
        if (null != empPosInfoEntDyobj) {
            // 任职记录分录字段赋值
            dyobj.set("empposinfoent", empPosInfoEntDyobj.get("id"));
            // 职位
            dyobj.set("job", empPosInfoEntDyobj.get("job"));
        }
        {
            Date bsed = dyobj.getDate("bsed");
            // An existing bsed is kept; only a null one is replaced. If commonDatas has no
            // nowdate, the value stays null.
            if (null == bsed) {
                // 生效日期赋值，若生效日期无值，则赋值为当前时间
                dyobj.set("bsed", commonDatas.get("nowdate"));
            }
        }
        dyobj.set("datasource", "C");
        dyobj.set("status", "C");
        dyobj.set("enable", "1");
    }
}
