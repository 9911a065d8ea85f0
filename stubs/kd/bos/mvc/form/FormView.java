// Stand-in for the host platform's form view: on opening, the plug-ins may change the entity type and add controls built at run time.
package kd.bos.mvc.form;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.base.BaseView;

public class FormView extends BaseView {
    public FormView(FormShowParameter parameter, BaseView parent) {
        super(parameter, parent);
    }
    /** Before the usual events: the plug-ins may change the entity type and add controls built at run time. */
    @Override
    public void open() {
        kd.bos.entity.datamodel.events.GetEntityTypeEventArgs typeArgs = new kd.bos.entity.datamodel.events.GetEntityTypeEventArgs(model.getDataEntityType());
        kd.bos.form.events.LoadCustomControlMetasArgs metas = new kd.bos.form.events.LoadCustomControlMetasArgs(parameter);
        fire(p -> p.getEntityType(typeArgs));
        if (typeArgs.getNewEntityType() != null) {
            model.setPendingEntityType(typeArgs.getNewEntityType());
        }
        fire(p -> p.loadCustomControlMetas(metas));
        if (!metas.getItems().isEmpty()) {
            host.Journal.log("custom controls " + metas.getItems());
        }
        super.open();
    }
}
