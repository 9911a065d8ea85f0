// Stand-in for the host platform's show-form helper: the parameters of a bill's list, shown modal, as a look-up list when asked.
package kd.bos.form;

public class ShowFormHelper {

    /** A list of the given bill form, shown modal; a look-up list when asked. */
    public static kd.bos.list.ListShowParameter createShowListForm(String billFormId, boolean isLookUp) {
        kd.bos.list.ListShowParameter parameter = new kd.bos.list.ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setLookUp(isLookUp);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
