// Stand-in for the host platform's split container: panels hidden or shown.
package kd.bos.form.control;

public class SplitContainer extends Control {
    public void hidePanel(SplitDirection direction, boolean hide) {
        log("panel " + direction + (hide ? " hidden" : " shown"));
    }
}
