package kd.swc.hsas.formplugin.web.basedata;

import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 历史基础资料摘要编辑插件基类
 */
public class HisBaseDataSummaryEdit extends SWCDataBaseEdit {
}
