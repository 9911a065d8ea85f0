// Stand-in for the host platform's progress bar: while started, each "progress" step of a scenario
// asks its listeners for the progress and journals it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
        log("started");
    }

    public void stop() {
        started = false;
        log("stopped");
    }

    public boolean isStarted() {
        return started;
    }

    public void setPercent(int percent) {
        log("percent " + percent);
    }

    public void setPercent(int percent, String text) {
        log("percent " + percent + " " + text);
    }

    /** One tick of the client's timer. */
    public void tick() {
        if (!started) {
            return;
        }
        ProgressEvent evt = new ProgressEvent(this);
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            l.onProgress(evt);
        }
        log("progress " + evt.getProgress() + (evt.getText() == null ? "" : " " + evt.getText()));
    }
}
