package kd.swc.hsas.formplugin.web.costallot;

import kd.swc.hsbp.formplugin.web.SWCAdminOrgPermList;

/**
 * 费用分配范围维护
 *
 */
public class AllotTplScopeEdit extends SWCAdminOrgPermList {
}
