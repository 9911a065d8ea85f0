// Stand-in for the host platform's ClickEventArgs.
package kd.bos.schedule.form.event;

public class ClickEventArgs extends java.util.EventObject {
    public ClickEventArgs(Object source) {
        super(source);
    }
}
