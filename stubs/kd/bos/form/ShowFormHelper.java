// Stand-in for the host platform's show form helper.
package kd.bos.form;

public class ShowFormHelper {

    /** A list picker of an entity, shown modal. */
    public static kd.bos.list.ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        kd.bos.list.ListShowParameter parameter = new kd.bos.list.ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(formId);
        parameter.setLookUp(true);
        parameter.setMultiSelect(isMultiSelect);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
