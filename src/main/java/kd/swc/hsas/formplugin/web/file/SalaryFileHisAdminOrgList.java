package kd.swc.hsas.formplugin.web.file;

import kd.swc.hsbp.formplugin.web.SWCAdminOrgPermList;

/**
 * 薪酬档案历史页面-行政组织列表
 */
public class SalaryFileHisAdminOrgList extends SWCAdminOrgPermList {

}
