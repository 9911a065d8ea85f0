// Stand-in for the host platform's click on a background task's progress ball.
package kd.bos.schedule.form.event;

public class ClickEventArgs extends java.util.EventObject {
    public ClickEventArgs(Object source) {
        super(source);
    }
}
