// Stand-in for the host platform's field metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

public class Field<T> {
    protected String id;
    protected String key;
    protected LocaleString name;
    protected String items;

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getItems() {
        return items;
    }

    public String getType() {
        return "field";
    }
}
