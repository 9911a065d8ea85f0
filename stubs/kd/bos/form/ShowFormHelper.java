// Stand-in for the host platform's ShowFormHelper.
package kd.bos.form;

public class ShowFormHelper {
    /** A list of an entity's rows (lookUp = a picker). */
    public static kd.bos.list.ListShowParameter createShowListForm(String billFormId, boolean lookUp) {
        kd.bos.list.ListShowParameter parameter = new kd.bos.list.ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(billFormId);
        parameter.setLookUp(lookUp);
        return parameter;
    }
}
