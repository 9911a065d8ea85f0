// Stand-in for the host platform's Image control.
package kd.bos.form.control;

public class Image extends Control {

    /**
     * Only journals the URL in this stub; the host's control shows that image on the client.
     */
    public void setUrl(String url) {
        log("url " + url);
    }

    public void setTips(String tips) {
        log("tips " + tips);
    }

    private final java.util.List<kd.bos.form.control.events.UploadListener> uploadListeners = new java.util.ArrayList<>();

    public void addUploadListener(kd.bos.form.control.events.UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** A user's upload of files (their URLs) through this control. */
    public void upload(Object[] urls) {
        log("upload " + java.util.Arrays.toString(urls));
        kd.bos.form.control.events.UploadEvent evt = new kd.bos.form.control.events.UploadEvent(this, urls);
        for (kd.bos.form.control.events.UploadListener l : new java.util.ArrayList<>(uploadListeners)) {
            l.upload(evt);
        }
    }
}
