// Stand-in for the host platform's tab control metadata.
package kd.bos.metadata.form.container;

public class TabAp extends ContainerAp<Object> {
    private int tabStyle;

    @Override
    protected String type() {
        return "tab";
    }

    public void setTabStyle(int tabStyle) {
        this.tabStyle = tabStyle;
    }

    public int getTabStyle() {
        return tabStyle;
    }
}
