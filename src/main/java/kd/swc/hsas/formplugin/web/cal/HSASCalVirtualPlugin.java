/*
 * Form plugin whose only override passes beforeDoOperation straight to the base class; it also
 * exposes two public string constants.
 */
package kd.swc.hsas.formplugin.web.cal;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.form.events.BeforeDoOperationEventArgs;

public class HSASCalVirtualPlugin extends AbstractBasePlugIn {

    public static final String ENTITY_ID = "0/IYMYL+6KLZ";
    public static final String COTAINER_ID = "MAIxTPFDlO";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
    }
}
