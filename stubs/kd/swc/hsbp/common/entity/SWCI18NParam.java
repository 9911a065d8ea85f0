// Stand-in for the shared library's text resource reference (text, key, project), loaded through ResManager.
package kd.swc.hsbp.common.entity;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

public class SWCI18NParam implements Serializable {
    private final String text;
    private final String key;
    private final String project;

    public SWCI18NParam(String text, String key, String project) {
        this.text = text;
        this.key = key;
        this.project = project;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, key, project);
    }
}
