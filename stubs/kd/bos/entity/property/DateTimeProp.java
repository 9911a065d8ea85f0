// Stand-in for the host platform's DateTimeProp: a date-time property and its time-zone org field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty {
    public DateTimeProp(String name) {
        super(name, java.util.Date.class);
    }

    public String getRelateOrg() {
        return null;
    }
}
