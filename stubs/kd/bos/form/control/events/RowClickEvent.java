// Stand-in for the host platform's entry-grid row click event: the grid and the clicked row.
package kd.bos.form.control.events;

public class RowClickEvent extends java.util.EventObject {
    private final int row;

    public RowClickEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

    public int getRow() {
        return row;
    }
}
