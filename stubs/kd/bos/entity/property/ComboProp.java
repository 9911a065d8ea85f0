// Stand-in for the host platform's combo field metadata: its default value.
package kd.bos.entity.property;

public class ComboProp extends FieldProp {
    public ComboProp(String name, Object defValue) {
        super(name, String.class);
        setDefValue(defValue);
    }
}
