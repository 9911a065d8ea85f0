// Stand-in for the host platform's Style of a control (margin, padding).
package kd.bos.metadata.form;

import java.io.Serializable;

public class Style implements Serializable {
    private Margin margin;
    private Margin padding;

    public Margin getMargin() {
        return margin;
    }

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    public Margin getPadding() {
        return padding;
    }

    public void setPadding(Margin padding) {
        this.padding = padding;
    }
}
