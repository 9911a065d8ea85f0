// Stand-in for the host platform's progress tick: the listener sets the progress and its text.
package kd.bos.form.control.events;

public class ProgressEvent extends java.util.EventObject {
    private int progress;
    private String text;

    public ProgressEvent(Object source) {
        super(source);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
