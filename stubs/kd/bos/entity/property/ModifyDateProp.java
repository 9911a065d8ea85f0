// Stand-in for the host platform's ModifyDateProp: a stamp field the host fills on save.
package kd.bos.entity.property;

public class ModifyDateProp extends FieldProp {
    public ModifyDateProp(String name) {
        super(name);
    }
}
