// Stand-in for the host platform's click on an item of a background task's progress form: the item key.
package kd.bos.schedule.form.event;

public class ItemClickEventArgs extends java.util.EventObject {
    private final String itemKey;

    public ItemClickEventArgs(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}
