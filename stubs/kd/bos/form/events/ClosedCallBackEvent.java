// Stand-in for the host platform's event of a child form closing: the callback's action id and the data returned.
package kd.bos.form.events;

public class ClosedCallBackEvent extends java.util.EventObject {
    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
