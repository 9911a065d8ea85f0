// Stand-in for the host platform's before-upload event: the files (name, url, size) about to be uploaded.
package kd.bos.form.control.events;

import java.util.List;
import java.util.Map;

public class BeforeUploadEvent extends java.util.EventObject {
    private final List<Map<String, Object>> attachInfos;

    public BeforeUploadEvent(Object source, List<Map<String, Object>> attachInfos) {
        super(source);
        this.attachInfos = attachInfos;
    }

    public List<Map<String, Object>> getAttachInfos() {
        return attachInfos;
    }
}
