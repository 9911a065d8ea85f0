// Stand-in for the host platform's tab control: renaming a tab page goes to the journal.
package kd.bos.form.container;

public class Tab extends kd.bos.form.container.Container {
    public void updateTabName(String pageId, String name) {
        log("tab " + pageId + " name " + name);
    }
}
