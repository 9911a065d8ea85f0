package kd.swc.hsas.formplugin.web.report;

import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 功能：薪资明细展示方案管理 ClassName: SalaryDetailDisplaySchemeRpt
 */
public class SalaryDetailDisplaySchemeRpt extends SWCDataBaseEdit {

}
