// Stand-in for the shared library's cloud-collaboration hook: called for each assembled target record.
package kd.swc.hsbp.common.vo;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface AbstractCloudCollaExecutePlugin {
    void afterAssemblePayRollActDyobjs(Map<String, DynamicObject> cloneDyobjs, Map<String, Object> commonDatas, DynamicObject dyobj);
}
