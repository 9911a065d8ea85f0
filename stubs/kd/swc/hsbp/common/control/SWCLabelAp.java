// Stand-in for the shared library's label metadata builder: a label with key, font size and flex sizes.
package kd.swc.hsbp.common.control;

import kd.bos.metadata.form.control.LabelAp;

public class SWCLabelAp extends LabelAp {

    public static class Builder {
        private final String key;
        private int fontSize;
        private int grow;
        private int shrink;

        public Builder(String key) {
            this.key = key;
        }

        public Builder setFontSize(int fontSize) {
            this.fontSize = fontSize;
            return this;
        }

        public Builder setGrow(int grow) {
            this.grow = grow;
            return this;
        }

        public Builder setShrink(int shrink) {
            this.shrink = shrink;
            return this;
        }

        public LabelAp build() {
            SWCLabelAp label = new SWCLabelAp();
            label.setKey(key);
            label.setId(key);
            if (fontSize > 0) {
                label.setFontSize(fontSize);
            }
            return label;
        }
    }
}
