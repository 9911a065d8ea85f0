// Stand-in for the host platform's field metadata: a key and its features (importable).
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class Field extends EntityItem<Object> {
    private final Features features = new Features();

    public Features getFeatures() {
        return features;
    }

    /** What a field allows. */
    public static class Features {
        private boolean importable = true;

        public boolean isImportable() {
            return importable;
        }

        public void setImportable(boolean importable) {
            this.importable = importable;
        }
    }

    private String id;
    private kd.bos.dataentity.entity.LocaleString name;
    protected String items;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(kd.bos.dataentity.entity.LocaleString name) {
        this.name = name;
    }

    /** The value a radio field stands for in its group. */
    public String getItems() {
        return items;
    }

    /** The client type of the field's control. */
    public String getType() {
        return "field";
    }
}
