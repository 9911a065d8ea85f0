// Stand-in for the host platform's tree entry grid: an entry grid whose collapsing goes to the journal.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {

    public void setCollapse(boolean collapse) {
        log("collapse " + collapse);
    }
}
