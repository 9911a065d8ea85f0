// Stand-in for the host platform's text property of an entity type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {
    private String propName;

    public TextProp() {
        super(null, String.class);
    }

    public void setName(String name) {
        this.propName = name;
    }

    @Override
    public String getName() {
        return propName;
    }
}
