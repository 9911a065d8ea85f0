// Stand-in for the host platform's label metadata.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp<Object> {
    private String fontSize;
    private String fontWeight;

    public void setFontSize(int size) {
        this.fontSize = String.valueOf(size);
    }

    public void setFontWeight(String weight) {
        this.fontWeight = weight;
    }

    @Override
    protected String type() {
        return "label";
    }
    private boolean clickable;

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    @Override
    public kd.bos.metadata.form.Style getStyle() {
        if (super.getStyle() == null) {
            setStyle(new kd.bos.metadata.form.Style());
        }
        return super.getStyle();
    }
}
