// Stand-in for the host platform's ModifierProp: a stamp field the host fills on save.
package kd.bos.entity.property;

public class ModifierProp extends FieldProp {
    public ModifierProp(String name) {
        super(name);
    }
}
