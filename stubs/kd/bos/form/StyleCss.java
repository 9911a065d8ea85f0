// Stand-in for the host platform's inline style of a control.
package kd.bos.form;

public class StyleCss {
    private String marginLeft;
    private String width;

    public String getMarginLeft() {
        return marginLeft;
    }

    public void setMarginLeft(String marginLeft) {
        this.marginLeft = marginLeft;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    @Override
    public String toString() {
        return "StyleCss{marginLeft=" + marginLeft + ", width=" + width + "}";
    }

    private String height;

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
