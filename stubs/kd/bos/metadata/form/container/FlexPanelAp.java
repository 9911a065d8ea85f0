// Stand-in for the host platform's flex panel metadata.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ContainerAp<Object> {
    @Override
    protected String type() {
        return "flexpanel";
    }
    private boolean wrap;
    private String direction;
    private String alignContent;
    private String alignItems;
    private String justifyContent;

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setAlignContent(String alignContent) {
        this.alignContent = alignContent;
    }

    public void setAlignItems(String alignItems) {
        this.alignItems = alignItems;
    }

    public void setJustifyContent(String justifyContent) {
        this.justifyContent = justifyContent;
    }

    /** The panel as run-time controls: a container whose items are its labels (others as plain controls). */
    public kd.bos.form.container.Container buildRuntimeControl() {
        kd.bos.form.container.Container container = new kd.bos.form.container.Container();
        container.setKey(getKey());
        for (kd.bos.metadata.form.ControlAp<?> item : getItems()) {
            kd.bos.form.control.Control control = item instanceof kd.bos.metadata.form.control.LabelAp
                ? new kd.bos.form.control.Label() : new kd.bos.form.control.Control();
            control.setKey(item.getKey());
            container.getItems().add(control);
        }
        return container;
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
