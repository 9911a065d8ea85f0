// Stand-in for the host platform's upload event: the URLs of the files the user uploaded.
package kd.bos.form.control.events;

public class UploadEvent extends java.util.EventObject {
    private final Object[] urls;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    public Object[] getUrls() {
        return urls;
    }
}
