/*
 * Admin-org list inheriting all behaviour from SWCAdminOrgPermList unchanged.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import kd.swc.hsbp.formplugin.web.SWCAdminOrgPermList;

public class OrgnEmpGroupAdminOrgList extends SWCAdminOrgPermList {

}
