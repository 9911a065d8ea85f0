// Stand-in for the host platform's ShowFormHelper.
package kd.bos.form;

public class ShowFormHelper {
    /** A list form of the entity (bos_listf7) for picking rows. */
    public static kd.bos.list.ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        kd.bos.list.ListShowParameter parameter = new kd.bos.list.ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(formId);
        parameter.setLookUp(true);
        parameter.setMultiSelect(isMultiSelect);
        parameter.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        return parameter;
    }
}
