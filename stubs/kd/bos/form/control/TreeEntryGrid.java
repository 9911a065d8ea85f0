// Stand-in for the host platform's TreeEntryGrid.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {

    public void setCollapse(boolean collapse) {
        log("collapse " + collapse);
    }
}
