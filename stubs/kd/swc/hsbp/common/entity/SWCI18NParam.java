// Stand-in for the shared library's translatable text: default text, resource key and project.
package kd.swc.hsbp.common.entity;

import kd.bos.dataentity.resource.ResManager;

public class SWCI18NParam {
    private final String text;
    private final String resourceId;
    private final String project;

    public SWCI18NParam(String text, String resourceId, String project) {
        this.text = text;
        this.resourceId = resourceId;
        this.project = project;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, resourceId, project);
    }
}
