// Stand-in for the host platform's StyleCss: inline size of an embedded form.
package kd.bos.form;

import java.io.Serializable;

public class StyleCss {
    private String width;
    private String height;

    public void setWidth(String width) { this.width = width; }
    public String getWidth() { return width; }
    public void setHeight(String height) { this.height = height; }
    public String getHeight() { return height; }
}
