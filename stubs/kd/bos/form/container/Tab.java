// Stand-in for the host platform's Tab.
package kd.bos.form.container;

public class Tab extends kd.bos.form.container.Container {

    /**
     * Only journals the new name in this stub; the host's Tab renames that page on the client.
     */
    public void updateTabName(String pageId, String name) {
        log("tab " + pageId + " name " + name);
    }

    private final java.util.List<kd.bos.form.control.events.TabSelectListener> tabSelectListeners = new java.util.ArrayList<>();

    private String currentTab;

    public void addTabSelectListener(kd.bos.form.control.events.TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** A user's selection of a tab page. */
    public void selectTab(String tabKey) {
        currentTab = tabKey;
        kd.bos.form.control.events.TabSelectEvent evt = new kd.bos.form.control.events.TabSelectEvent(this, tabKey);
        for (kd.bos.form.control.events.TabSelectListener l : new java.util.ArrayList<>(tabSelectListeners)) {
            l.tabSelected(evt);
        }
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
        host.Journal.log("activeTab " + getKey() + " " + tabKey);
    }

    /** A user's choice of a tab page: the select listeners hear of it. */
    public void select(String tabKey) {
        currentTab = tabKey;
        kd.bos.form.control.events.TabSelectEvent evt = new kd.bos.form.control.events.TabSelectEvent(this, tabKey);
        new java.util.ArrayList<>(tabSelectListeners).forEach(l -> l.tabSelected(evt));
    }
}
