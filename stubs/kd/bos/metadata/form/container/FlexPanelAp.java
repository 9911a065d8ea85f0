// Stand-in for the host platform's flex panel metadata: direction, wrap and alignment of a panel of controls.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp<FlexPanelAp> {
    public void setDirection(String direction) {
        props.put("direction", direction);
    }

    public void setWrap(boolean wrap) {
        props.put("wrap", wrap);
    }

    public void setAlignItems(String align) {
        props.put("alignitems", align);
    }

    public void setOverflow(String overflow) {
        props.put("overflow", overflow);
    }

    public void setShrink(int shrink) {
        props.put("shrink", shrink);
    }

    public void setCollapsible(boolean collapsible) {
        props.put("collapsible", collapsible);
    }
}
