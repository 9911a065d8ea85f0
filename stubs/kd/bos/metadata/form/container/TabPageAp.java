// Stand-in for the host platform's tab page metadata.
package kd.bos.metadata.form.container;

public class TabPageAp extends ContainerAp<Object> {
    private String backColor;
    private int fontSize;

    @Override
    protected String type() {
        return "tabpage";
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }
}
