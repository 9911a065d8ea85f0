// Stand-in for the host platform's FormConfig: a form's caption (its form id here).
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {
    private final String formId;

    public FormConfig(String formId) {
        this.formId = formId;
    }

    public LocaleString getCaption() {
        return new LocaleString(formId);
    }
}
