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
}
