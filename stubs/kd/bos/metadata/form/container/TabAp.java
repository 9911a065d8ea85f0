// Stand-in for the host platform's tab control metadata.
package kd.bos.metadata.form.container;

public class TabAp extends ContainerAp {
    private int tabStyle;

    public void setTabStyle(int tabStyle) {
        this.tabStyle = tabStyle;
    }

    public int getTabStyle() {
        return tabStyle;
    }
}
