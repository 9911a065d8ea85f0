// Stand-in for the host platform's CreateDateProp: a stamp field the host fills on save.
package kd.bos.entity.property;

public class CreateDateProp extends FieldProp {
    public CreateDateProp(String name) {
        super(name);
    }
}
