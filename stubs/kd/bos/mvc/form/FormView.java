// Stand-in for the host platform's FormView.
package kd.bos.mvc.form;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.base.BaseView;

public class FormView extends BaseView {
    public FormView(FormShowParameter parameter, BaseView parent) {
        super(parameter, parent);
    }

}
