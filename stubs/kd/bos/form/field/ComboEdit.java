// Stand-in for the host platform's combo field: its items; setting them goes to the journal.
package kd.bos.form.field;

public class ComboEdit extends FieldEdit {
    private java.util.List<ComboItem> comboItems = new java.util.ArrayList<>();

    public void setComboItems(java.util.List<ComboItem> items) {
        this.comboItems = items;
        log("combo items " + items);
    }

    public java.util.List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setEntryKey(String entryKey) {
    }
}
