// Stand-in for the host platform's radio field metadata: the value it stands for in its group.
package kd.bos.metadata.entity.commonfield;

public class RadioField extends Field<Object> {
    public void setItems(String items) {
        this.items = items;
    }

    @Override
    public String getType() {
        return "radio";
    }
}
