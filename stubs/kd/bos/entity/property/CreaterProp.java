// Stand-in for the host platform's CreaterProp: a stamp field the host fills on save.
package kd.bos.entity.property;

public class CreaterProp extends FieldProp {
    public CreaterProp(String name) {
        super(name);
    }
}
