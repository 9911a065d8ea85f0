// Stand-in for the host platform's ShowFormHelper.
package kd.bos.form;

public class ShowFormHelper {

    /** A list of an entity, shown as a picker (lookUp) or a plain list. */
    public static kd.bos.list.ListShowParameter createShowListForm(String entity, boolean multiSelect) {
        kd.bos.list.ListShowParameter parameter = new kd.bos.list.ListShowParameter();
        parameter.setBillFormId(entity);
        parameter.setFormId("bos_listf7");
        parameter.setLookUp(true);
        parameter.setCustomParam("multiselect", multiSelect);
        return parameter;
    }
}
