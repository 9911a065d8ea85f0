// Stand-in for the host platform's list view: a list page with nothing of its own here.
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.base.BaseView;

public class ListView extends AbstractListView {
    public ListView(FormShowParameter parameter, BaseView parent) {
        super(parameter, parent);
    }
}
