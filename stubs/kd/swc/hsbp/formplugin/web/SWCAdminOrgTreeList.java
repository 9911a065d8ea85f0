// Stand-in for the shared library's list base with an admin-org tree: the permission list base (the tree itself is not drawn).
package kd.swc.hsbp.formplugin.web;

public class SWCAdminOrgTreeList extends SWCAdminOrgPermList {
}
