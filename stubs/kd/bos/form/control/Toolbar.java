// Stand-in for the host platform's Toolbar.
package kd.bos.form.control;

public class Toolbar extends Control {
    private final java.util.List<kd.bos.form.control.events.UploadListener> uploadListeners = new java.util.ArrayList<>();

    public void addUploadListener(kd.bos.form.control.events.UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** The user uploads files (name, url) through this toolbar: beforeUpload, then afterUpload. */
    public void upload(java.util.List<java.util.Map<String, Object>> files) {
        Object[] urls = files.stream().map(f -> f.get("url")).toArray();
        uploadListeners.forEach(l -> l.beforeUpload(new kd.bos.form.control.events.BeforeUploadEvent(this, files)));
        uploadListeners.forEach(l -> l.afterUpload(new kd.bos.form.control.events.UploadEvent(this, urls)));
    }
}
