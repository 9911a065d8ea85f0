/*
 * Drives the edit form of an approval bill template history record opened with a boId custom
 * parameter. On bind, init locks number and name, marks a new record not effective and saves it at
 * once to get an id. After each save the id is cached, scheme entry ids are copied into the
 * default and special rule rows by scheme name, and a second save flagged initModify is issued,
 * which beforeSaveDo cancels. The page cache keys pkId, iseffect, save_method and schemeIds
 * connect these handlers. When the page is released, a record still not effective is deleted along
 * with the display schemes listed under schemeIds.
 */
package kd.swc.hsas.formplugin.web.approve;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.base.BaseView;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.swc.hsas.business.approve.ApproveSettingHelper;
import kd.swc.hsbp.business.history.BaseDataHistoryFacade;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 审批模版编辑插件
 */
public class CalApproveBillTplHisEdit extends SWCDataBaseEdit {
    /**
     * Starts empty, and is only used as the argument to ApproveSettingHelper.showDetail in init.
     */
    private List<TreeNode> schemeNodes = new ArrayList<>(10);


    /**
     * 绑定数据前初始化界面
     */
    @Override
    public void beforeBindData(EventObject e) {
        //初始化数据
        init();
    }

    /**
     * 保存前拦截部分功能，直接调用业务方法
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        // Only save is intercepted; every other operation key passes through after the base
        // handler.
        switch (key) {
            case "save":
                beforeSaveDo(args, formOperate);
                break;

            default:
                break;
        }

    }

    /**
     * 操作完成后处理，页面缓存,保存后记录主键id
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        switch (key) {
            case "save":
                // The id is cached on every save so pageRelease can find the record from the cache
                // alone; a missing key there means nothing was saved and nothing is deleted.
                getView().getPageCache().put("pkId", this.getModel().getDataEntity().getString("id"));
                String save_method = (String) getView().getPageCache().get("save_method");
                // The first save, issued from init, is tagged "init". The tag is used once and
                // iseffect stays false, so that record is provisional. Every later successful save
                // marks it effective, both in the model and in the page cache that pageRelease reads.
                if ("init".equals(save_method)) {
                    getView().getPageCache().remove("save_method");
                } else if (args.getOperationResult().isSuccess()) {
                    this.getModel().setValue("iseffect", Boolean.TRUE);
                    getView().getPageCache().put("iseffect", "true");
                }
                // Runs after every save, including the init one; it returns at once when boId is
                // empty.
                updateRuleSchemeId();
                break;

            // Confirming a change makes the record effective in the same way a later save does, so
            // pageRelease keeps it.
            case "donothing_confirmchange":
                if (args.getOperationResult().isSuccess()) {
                    this.getModel().setValue("iseffect", Boolean.TRUE);
                    getView().getPageCache().put("iseffect", "true");
                }
                break;
            default:
                break;
        }
    }


    /**
     * 首次进入后数据初始化：设置界面的一级界面 联动显示
     */
    private void init() {
        BaseView view = (BaseView) getView();
        BaseShowParameter parameter = (BaseShowParameter) getView().getFormShowParameter();
        //新增状态下生效字段默认为否，保存时默认为是因此需初始处理
        Object pkId = parameter.getPkId();
        String boId = (String) parameter.getCustomParam("boId");
        getView().setEnable(Boolean.FALSE, new String[]{"number"});
        getView().setEnable(Boolean.FALSE, new String[]{"name"});
        // A null pkId means a new record; iseffect false lets pageRelease delete it unless a later
        // save or confirm change marks it effective.
        if (null == pkId) {
            this.getModel().setValue("iseffect", Boolean.FALSE);
        }

        //初始化对象时先保存一次生成一个Id，初始化多条方案
        if (null != boId) {
            // The tag must be in the cache before the save is invoked, because afterDoOperation
            // reads and removes it so this first save is not marked effective.
            getView().getPageCache().put("save_method", "init");
            getView().invokeOperation("save");
            //显示编辑工具栏
            ApproveSettingHelper.showEditToolbar(view);
            ApproveSettingHelper.showDetail(view, schemeNodes);
            // Clearing the dirty flag after the setup save stops the form from treating these
            // programmatic changes as unsaved edits.
            this.getModel().setDataChanged(false);

        }

    }


    /**
     * 存在boId时，由初始化修改发起的保存直接取消
     *
     * @param args 校验参数
     */
    private void beforeSaveDo(BeforeDoOperationEventArgs args, FormOperate formOperate) {
        FormShowParameter parameter = getView().getFormShowParameter();
        String boId = (String) parameter.getCustomParam("boId");
        if (null != boId) {
            // Only saves whose option carries initModify=true, as set by invokeSaveOperation, are
            // cancelled; a save without that variable defaults to false and proceeds.
            boolean idInitModify = Boolean.parseBoolean(formOperate.getOption().getVariableValue("initModify", String.valueOf(false)));
            if (idInitModify) {
                args.setCancel(true);
            }
        }

    }

    /**
     * 更新子鍵
     */
    private void updateRuleSchemeId() {
        FormShowParameter parameter = getView().getFormShowParameter();
        String boId = (String) parameter.getCustomParam("boId");
        if (StringUtils.isEmpty(boId)) {
            return;
        }
        DynamicObjectCollection schemeEntryEntity = this.getModel().getEntryEntity("schemeentryentity");
        DynamicObjectCollection defaultEntryEntity = this.getModel().getEntryEntity("defaultruleentity");
        DynamicObjectCollection specialEntryEntity = this.getModel().getEntryEntity("specialentryentity");
        int i = 0;
        // Maps scheme name to entry id; Collectors.toMap throws IllegalStateException if two
        // scheme rows share a name. Example: rows A→101 and B→102 give {A=101, B=102}.
        Map<String, Long> schemeMap = (Map<String, Long>) schemeEntryEntity.stream()
                .collect(Collectors.toMap(dy -> dy.getString("schemename"),
                        dy -> dy.getLong("id")));
        for (DynamicObject defaultDy : defaultEntryEntity) {
            // Index i follows the loop position, so each default rule row gets the id of the
            // scheme named in defaultschemename: a row naming B gets 102, and a name absent from
            // the map gets null.
            defaultEntryEntity.get(i).set("defaultschemeentry", schemeMap.get(defaultDy.getString("defaultschemename")));
            i++;
        }
        getView().updateView("defaultruleentity");
        int row = 0;
        for (DynamicObject specialDy : specialEntryEntity) {
            // The current special row is moved to the row being processed, and then its nested
            // approve and agent rule rows are filled from the same name map.
            this.getModel().setEntryCurrentRowIndex("specialentryentity", row++);
            DynamicObjectCollection apvSpecialEntryEntity = specialDy.getDynamicObjectCollection("approvespecialruleentity");
            DynamicObjectCollection ageSpecialEntryEntity = specialDy.getDynamicObjectCollection("agentspecialruleentity");
            if (CollectionUtils.isNotEmpty(apvSpecialEntryEntity)) {
                for (int n = 0; n < apvSpecialEntryEntity.size(); n++) {
                    apvSpecialEntryEntity.get(n).set("apvspecialschentry", schemeMap.get(apvSpecialEntryEntity.get(n).getString("apvspecialschename")));
                }
            }

            if (CollectionUtils.isNotEmpty(ageSpecialEntryEntity)) {
                for (int n = 0; n < ageSpecialEntryEntity.size(); n++) {
                    ageSpecialEntryEntity.get(n).set("agespecialschentry", schemeMap.get(ageSpecialEntryEntity.get(n).getString("agespecialschename")));
                }
            }

        }
        getView().updateView("approvespecialruleentity");
        getView().updateView("agentspecialruleentity");
        getView().updateView("specialentryentity");
        // This save carries initModify=true, so beforeSaveDo cancels it whenever boId is set, as
        // it always is on this path.
        invokeSaveOperation("saveInitModify");
    }


    /**
     * 调用保存操作
     *
     * @param opKey
     */
    protected void invokeSaveOperation(String opKey) {
        // Both variables travel in the option to the save handlers: operatype carries opKey, and
        // initModify is the flag that beforeSaveDo checks.
        OperateOption option = OperateOption.create();
        option.setVariableValue("operatype", opKey);
        option.setVariableValue("initModify", "true");
        getView().invokeOperation("save", option);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Copies the model's current iseffect into the cache, because pageRelease reads only the
        // cache when it decides whether to delete the record.
        getView().getPageCache().put("iseffect", this.getModel().getDataEntity().getString("iseffect"));
    }

    @Override
    public void pageRelease(EventObject e) {
        // Without a cached pkId no save happened, so there is nothing to remove.
        String pkId = (String) getView().getPageCache().get("pkId");
        if (StringUtils.isEmpty(pkId)) {
            return;
        }
        String isEffect = (String) getView().getPageCache().get("iseffect");
        // Any value other than the string true, including a missing key, counts as not effective,
        // and the provisional record is deleted.
        if (!"true".equals(isEffect)) {
            SWCDataServiceHelper approveTplHelper = new SWCDataServiceHelper("hsas_approvebilltplhis");
            // Only id, bo and datastatus are loaded, which is the record handed to the history
            // facade for deletion.
            DynamicObject hisDy = approveTplHelper.queryOne("id,bo,datastatus", pkId);
            BaseDataHistoryFacade facade = new BaseDataHistoryFacade("hsas_approvebilltplhis");
            List<DynamicObject> hisDys = new ArrayList<>(1);
            hisDys.add(hisDy);
            facade.batchDeleteDataHis(hisDys);

            SWCPageCache pageCache = new SWCPageCache(getView());
            Map<Long, String> schemeIdMap = (Map<Long, String>) pageCache.get("schemeIds", Map.class);
            // No cached scheme ids means there are no display schemes to remove.
            if (null == schemeIdMap || schemeIdMap.isEmpty()) {
                return;
            }
            Set<Long> schemeIdList = schemeIdMap.keySet();
            SWCDataServiceHelper displaySchemeHelper = new SWCDataServiceHelper("hsas_salaryrptdisplayschm");
            // The ids are the keys of the cached map; its values are not used.
            displaySchemeHelper.delete(schemeIdList.toArray());

        }
    }


}
