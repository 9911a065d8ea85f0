// Stand-in for the host platform's BillClosedCallBackEvent: a bill form opened from a list has closed, with its primary key.
package kd.bos.list.events;

public class BillClosedCallBackEvent extends java.util.EventObject {
    private final Object pkId;
    private final String actionId;

    public BillClosedCallBackEvent(Object source, Object pkId, String actionId) {
        super(source);
        this.pkId = pkId;
        this.actionId = actionId;
    }

    public Object getPkId() {
        return pkId;
    }

    public String getActionId() {
        return actionId;
    }
}
