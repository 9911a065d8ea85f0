// Stand-in for the shared library's label metadata builder.
package kd.swc.hsbp.common.control;

import kd.bos.metadata.form.control.LabelAp;

public class SWCLabelAp {
    public static class Builder {
        private final LabelAp labelAp = new LabelAp();

        public Builder(String key) {
            labelAp.setKey(key);
        }

        public Builder setFontSize(int size) {
            labelAp.setFontSize(size);
            return this;
        }

        public Builder setForeColor(String color) {
            labelAp.setForeColor(color);
            return this;
        }

        public Builder setBackColor(String color) {
            labelAp.setBackColor(color);
            return this;
        }

        public Builder setName(String name) {
            labelAp.setName(name);
            return this;
        }

        public LabelAp build() {
            return labelAp;
        }
    }
}
