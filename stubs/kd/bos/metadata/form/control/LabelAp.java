// Stand-in for the host platform's label metadata: a text shown in a dynamic panel.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp<LabelAp> {
    public void setName(LocaleString name) {
        props.put("name", name == null ? null : name.toString());
    }

    public void setAutoTextWrap(boolean wrap) {
        props.put("autotextwrap", wrap);
    }
}
