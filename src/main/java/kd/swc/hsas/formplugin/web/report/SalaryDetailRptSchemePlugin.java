package kd.swc.hsas.formplugin.web.report;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 薪资明细展示方案管理
 */
public class SalaryDetailRptSchemePlugin extends AbstractFormPlugin {

}
