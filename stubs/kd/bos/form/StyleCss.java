// Stand-in for the host platform's StyleCss: the width and height a form is shown with.
package kd.bos.form;

import java.io.Serializable;

public class StyleCss implements Serializable {
    private String width;
    private String height;

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    private String marginLeft;

    public String getMarginLeft() {
        return marginLeft;
    }

    public void setMarginLeft(String marginLeft) {
        this.marginLeft = marginLeft;
    }

    @Override
    public String toString() {
        return "StyleCss{marginLeft=" + marginLeft + ", width=" + width + "}";
    }
}
