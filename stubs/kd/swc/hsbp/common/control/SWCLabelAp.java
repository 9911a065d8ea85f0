// Stand-in for the shared library's label builder: a host label with font, radius, padding and margins.
package kd.swc.hsbp.common.control;

import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;

public class SWCLabelAp {
    public static class Builder {
        private final LabelAp label = new LabelAp();
        private final Style style = new Style();

        public Builder(String key) {
            label.setKey(key);
        }

        public Builder setFontSize(int size) {
            label.setFontSize(size);
            return this;
        }

        public Builder setRadius(String radius) {
            style.put("radius", radius);
            return this;
        }

        public Builder setPadding(String top, String right, String bottom, String left) {
            style.put("padding", top + " " + right + " " + bottom + " " + left);
            return this;
        }

        public Builder setMarginTop(String margin) {
            style.put("marginTop", margin);
            return this;
        }

        public Builder setMarginLeft(String margin) {
            style.put("marginLeft", margin);
            return this;
        }

        public Builder setGrow(int grow) {
            style.put("grow", String.valueOf(grow));
            return this;
        }

        public Builder setShrink(int shrink) {
            style.put("shrink", String.valueOf(shrink));
            return this;
        }

        public LabelAp build() {
            label.setStyle(style);
            return label;
        }
    }
}
