// Stand-in for the host platform's FmtField: a field to format and the property holding its format.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FmtField {
    private final IDataEntityProperty property;
    private final String key;
    private final String controlPropName;

    public FmtField(IDataEntityProperty property, String key, String controlPropName) {
        this.property = property;
        this.key = key;
        this.controlPropName = controlPropName;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public String getKey() {
        return key;
    }

    public String getControlPropName() {
        return controlPropName;
    }
}
