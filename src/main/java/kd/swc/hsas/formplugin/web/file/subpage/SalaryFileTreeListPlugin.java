/*
 * Admin-org tree list whose permission filtering uses the "adminorg" field.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import kd.swc.hsbp.formplugin.web.SWCAdminOrgTreeList;

public class SalaryFileTreeListPlugin extends SWCAdminOrgTreeList {

    protected String getAdminOrgPermFilterField() {
        String field = "adminorg";
        return field;
    }
    
}
