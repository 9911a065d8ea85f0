// Stand-in for the host platform's combo field metadata: its default value.
package kd.bos.entity.property;

public class ComboProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicProperty {
    private final Object defValue;

    public ComboProp(String name, Object defValue) {
        super(name, String.class);
        this.defValue = defValue;
    }

    public Object getDefValue() {
        return defValue;
    }
}
