// Stand-in for the host platform's RadioField metadata.
package kd.bos.metadata.entity.commonfield;

public class RadioField extends Field {
    public void setItems(String items) {
        this.items = items;
    }

    @Override
    public String getType() {
        return "radio";
    }
}
