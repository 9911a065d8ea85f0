/*
 * Registers an item click listener on relation_toolbar, then hides that toolbar after each data
 * bind, so the listener stays registered while the toolbar is not shown.
 */
package kd.swc.hsas.formplugin.web.file;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Description: 入职信息流程卡片编辑态插件
 *
 */
public class EmpEntryAddEdit extends AbstractFormPlugin {

    private static final String RELATION_TOOLBAR = "relation_toolbar";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册人员关系工具栏的点击监听
        this.addItemClickListeners(new String[] {RELATION_TOOLBAR});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 隐藏人员关系工具栏
        this.getView().setVisible(false, new String[] {RELATION_TOOLBAR});
    }

}
