// Stand-in for the host platform's tab page metadata.
package kd.bos.metadata.form.container;

public class TabPageAp extends ContainerAp {
    private String backColor;
    private int fontSize;

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }
}
