/*
 * Runs a formula edit form whose expression lives in a client-side custom editor control, so any
 * operation that needs the expression takes two passes. On the first pass the plugin stores the
 * operation key in the page cache, sends the editor a getValue request and cancels the operation.
 * The editor replies through customEvent, which stores the text, then parses, formats or previews
 * it, and re-invokes the operation with an option variable named after its key so the second pass
 * is not intercepted. The item and function trees are built from one data map at bind time, and
 * permission checks guard the operations. Flags in the page cache coordinate closing, refreshing
 * and switching the formula base through a confirm dialog.
 */
package kd.swc.hsas.formplugin.web.formula;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.IBaseDataService;
import kd.swc.hsas.business.formula.FormulaFormatService;
import kd.swc.hsas.business.formula.FormulaParseService;
import kd.swc.hsas.business.formula.FormulaViewServiceHelper;
import kd.swc.hsas.business.formula.helper.FormulaDataServiceHelper;
import kd.swc.hsas.business.formula.helper.FormulaItemOrFuncTreeHelper;
import kd.swc.hsas.business.formula.utils.FormulaOperatorUtils;
import kd.swc.hsbp.business.formula.entity.FormulaInfo;
import kd.swc.hsbp.business.formula.utils.FormulaCacheUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * Listens to its own form events and to F7 selection on the formula base field. All state shared
 * between the asynchronous steps is kept in the SWCPageCache of the view, not in instance fields.
 */
public class FormulaSettingEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {
    /**
     * Used only to record exceptions thrown while parsing or formatting an expression, before the
     * error message is shown to the user.
     */
    private static Log logger = LogFactory.getLog(FormulaSettingEdit.class);

    /**
     * Keys of every control that registerListener subscribes to for clicks. Only keys starting
     * with num_, oper_ or condition_ are acted on in click; the bar_ keys and imageap are
     * registered but are left to the superclass.
     */
    private static final String[] BTNKEYARRAY = { "num_1", "num_2", "num_3", "num_4", "num_5", "num_6", "num_7",
        "num_8", "num_9", "num_0", "oper_plus", "oper_subtract", "oper_multiply", "oper_divide", "oper_quot",
        "oper_point", "oper_@", "oper_//", "oper_equal", "oper_unequal", "oper_lt", "oper_gt", "oper_ltorequal",
        "oper_gtorequal", "oper_lparentheses", "oper_rparentheses", "condition_if", "condition_then",
        "condition_elseif", "condition_else", "condition_and", "condition_or", "condition_incloude",
        "condition_result", "bar_save", "bar_saveasdraft", "bar_example", "bar_format", "bar_close", "imageap" };

    /**
     * Key of the custom editor control. It names both the control that receives setData payloads
     * and the customEvent key on which the editor returns its value.
     */
    private static final String FORMULAEDITOR = "formulaeditor";
    /** 是否是存草稿操作标识 **/
    private static final String ISDRAFT = "isdraft";
    /** 计算公式基础视图标识 **/
    private static final String FORMULABASE = "formulabase";
    /** 薪酬项目视图标识 **/
    private static final String SALARYITEM = "salaryitem";
    /** 操作编码 **/
    private static final String OPERATION = "operation";
    /** 公式内容是否变更标识 **/
    private static final String ISCHANGEFLAG = "isChangeFlag";
    /** 公式编辑器原始表达式 **/
    private static final String ORIGINALEXP = "originalexp";
    /** 计算公式基础控件F7标识 **/
    private static final String FORMULABASE_F7 = "formulaBase_f7";
    /** 取消修改计算公式基础标识 **/
    private static final String CANCLEFLAG = "cancleFlag";
    /** 关闭按钮标识 **/
    private static final String CLOSEFLAG = "closeFlag";

    /** 公式编辑器按钮（公式预览） **/
    private static final String FORMULAPREVIEW = "formulapreview";
    /** 公式编辑器按钮（格式标准化） **/
    private static final String FORMULAFORMAT = "formulaformat";
    /** 存草稿按钮 **/
    private static final String SAVEASDRAFT = "saveasdraft";
    /** 确认变更按钮 **/
    private static final String CONFIRMCHANGE = "donothing_confirmchange";
    /** 切换计算公式基础值 **/
    private static final String FORMULABASEMAP = "formulaBaseMap";
    /** 切换计算公式基础确认标识 **/
    private static final String FORMULABASECONFIRMFLAG = "formulaBaseConfirmFlag";
    /** 计算公式基础标识 **/
    private static final String HSAS_FORMULABASE = "hsas_formulabase";
    /** 公式描述HTML **/
    private static final String DESCHTML = "deschtml";

    /**
     * Toolbar item that setFieldUnable hides when the form is opened from a calculation rule or a
     * group.
     */
    private static final String BAR_MODIFYAFTERAUDIT = "bar_modifyafteraudit";
    /** 薪酬项目树形控件 **/
    private static final String ITEMTREEVIEW = "itemtreeview";
    /** 函数树形控件 **/
    private static final String FUNCTREE = "functree";
    /** 薪酬项目和函数缓存标识 **/
    private static final String CACHE_ALLDATA = "allItemAndFuncData";
    /** 刷新标识 **/
    private static final String REFRESHFLAG = "refreshFlag";

    /**
     * Operation key whose completion opens the formula example page in a new main tab.
     */
    private static final String SHOWFORMULA = "showformula";

    @Override
    public void registerListener(EventObject e) {
        // The superclass registers its own listeners first. The button keys and the F7 listener
        // are then added on top of them.
        super.registerListener(e);
        addClickListeners(BTNKEYARRAY);
        BasedataEdit formulaBase = (BasedataEdit)this.getView().getControl(FORMULABASE);
        // Makes beforeF7Select run for every lookup on the formula base field, so the editor value
        // can be requested before the user picks a new base.
        formulaBase.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // setFormulaBaseInfo has to run first: initSalaryItem reads the formula base field, and on
        // a new record that field is filled only from the formulabaseId parameter.
        super.afterCreateNewData(e);
        this.setFormulaBaseInfo();
        this.initSalaryItem();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Builds the item tree, function tree and editor from a single data map on every bind, so
        // the three stay in step with the same record.
        DynamicObject formulaObj = this.getModel().getDataEntity();

        // 获取所有薪酬项目、函数、缓存基础数据
        Map<String, Map<String, Map<String, Object>>> dataMap = FormulaDataServiceHelper.getAllItemAndFuncData(getView(),
            formulaObj);

        // 初始化薪酬项目树形控件
        this.initItemTree(dataMap);

        // 初始化函数树形结构
        this.initFuncTree(dataMap);
        // 初始化公式编辑器
        this.initFormulaEditor(dataMap);

        // 设置字段不可用
        this.setFieldUnable();
    }

    @Override
    public void afterLoadData(final EventObject e) {
        // 薪酬项目界面赋值
        this.initSalaryItem();

        // initSalaryItem writes a derived value into the model. Clearing the changed flag keeps
        // that assignment from making a freshly loaded record look edited, which would otherwise
        // affect the later getDataChanged check on confirm-change.
        getModel().setDataChanged(false);
    }

    private void initSalaryItem() {
        // Copies the salary item referenced by the chosen formula base into the salaryitem field,
        // and clears it when no base is set. For example, a base whose salaryitem.id is 1001 sets
        // salaryitem to 1001.
        DynamicObject formulabase = (DynamicObject)this.getModel().getValue(FORMULABASE);
        if (formulabase != null) {
            this.getModel().setValue(SALARYITEM, formulabase.getLong("salaryitem.id"));
        } else {
            this.getModel().setValue(SALARYITEM, null);
        }
    }

    /**
     * 设置字段不可用，当页面来源于分组或计算规则引入时，[计算公式基础]字段不可编辑
     */
    private void setFieldUnable() {
        // 来源于分组或计算规则引入时，无修改公式操作
        Boolean comeFromCalRuleOrGroup = (Boolean)this.getView().getFormShowParameter().getCustomParam("comefromcalruleorgroup");
        // A missing parameter counts as false, so the field stays editable unless the caller
        // passes TRUE explicitly.
        if (comeFromCalRuleOrGroup != null && comeFromCalRuleOrGroup) {
            this.getView().setVisible(Boolean.FALSE, BAR_MODIFYAFTERAUDIT);
            this.getView().setEnable(Boolean.FALSE, FORMULABASE);
        }
    }

    /**
     * @Description 来源于计算公式基础列表，计算公式基础字段自动设值
     **/
    private void setFormulaBaseInfo() {
        // Acts only when the field is still empty, so a value already loaded into the model is
        // never overwritten by the show parameter.
        DynamicObject formulabase = (DynamicObject)this.getModel().getValue(FORMULABASE);
        if (formulabase == null) {
            String formulaBaseId = (String)this.getView().getFormShowParameter().getCustomParam("formulabaseId");
            if (SWCStringUtils.isEmpty(formulaBaseId)) {
                return;
            }
            // The parameter is a string and Long.valueOf throws NumberFormatException if it is not
            // numeric. openNewFormulaSettingPage always passes String.valueOf of a Long here.
            this.getModel().setValue(FORMULABASE, Long.valueOf(formulaBaseId));
        }
    }

    /**
     * @param notifyDataMap
     * @Description 初始化公式编辑器
     **/
    private void initFormulaEditor(Map<String, Map<String, Map<String, Object>>> notifyDataMap) {
        // Sends the initial payload to the editor control. This includes the editor key, the
        // stored expression as its value, and readOnly when the form is in view status.
        CustomControl formulaeditor = this.getView().getControl(FORMULAEDITOR);

        Map<String, Object> data = new HashMap<String, Object>();
        DynamicObject formulaObj = this.getModel().getDataEntity();
        // 编辑器唯一Key，页面根据该值加载是否是新编辑器
        data.put("key", FormulaDataServiceHelper.getEditorKey(getView(), notifyDataMap, formulaObj));
        data.put("value", this.getOriginalExp());
        if (FormulaViewServiceHelper.isViewStatus(this.getModel(), this.getView())) {
            data.put("readOnly", "true");
        }
        // REFRESHFLAG is set by customEvent just before the refresh operation is invoked. On the
        // bind that follows, the payload carries method setValue, and the flag is removed so later
        // binds send the plain initial payload again.
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        String refreshFlag = pageCache.get(REFRESHFLAG, String.class);
        if (SWCStringUtils.equals("true", refreshFlag)) {
            data.put("method", "setValue");
            pageCache.remove(REFRESHFLAG);
        }
        // Every payload to the editor carries the current time in milliseconds, so two otherwise
        // identical payloads in a row still differ.
        data.put("date", String.valueOf(new Date().getTime()));
        formulaeditor.setData(data);
    }

    /**
     * @param notifyDataMap
     * @Description 薪酬项目树形结构
     **/
    private void initItemTree(Map<String, Map<String, Map<String, Object>>> notifyDataMap) {
        // Joins four groups of nodes into one list in a fixed order. The order of the addAll calls
        // is the order in which the groups appear in the tree.
        TreeView treeView = this.getView().getControl(ITEMTREEVIEW);
        // 基础数据绑定
        List<TreeNode> list = FormulaItemOrFuncTreeHelper.loadBCTreeNode(null, false, notifyDataMap);
        // 薪酬项目统计项（包括薪酬组件统计项）
        list.addAll(FormulaItemOrFuncTreeHelper.loadSLItemChildNode(null, false, notifyDataMap));
        list.addAll(FormulaItemOrFuncTreeHelper.loadBSTreeNodeList(null, false, notifyDataMap));
        list.addAll(FormulaItemOrFuncTreeHelper.loadSDTreeNodeList(null, false, notifyDataMap));
        // The combined node list is cached under itemTreeNode. The refresh path removes this entry
        // together with the item and function data, so both are rebuilt.
        SWCPageCache cache = new SWCPageCache(this.getView());
        cache.put("itemTreeNode", list);
        // Clearing before adding stops nodes from being duplicated when beforeBindData runs again,
        // for example after a refresh.
        treeView.deleteAllNodes();
        treeView.addNodes(list);
    }

    /**
     * @param notifyDataMap
     * @Description 函数树形结构
     **/
    private void initFuncTree(Map<String, Map<String, Map<String, Object>>> notifyDataMap) {
        // Same pattern as the item tree, but the function nodes are not cached.
        TreeView treeView = this.getView().getControl(FUNCTREE);
        List<TreeNode> nodeList = FormulaItemOrFuncTreeHelper.queryFuncDefineList(null, false, notifyDataMap);
        treeView.deleteAllNodes();
        treeView.addNodes(nodeList);
    }

    private String getOriginalExp() {
        // originalexp holds the last expression read from the editor, or the stored one. It is the
        // baseline that customEvent and the refresh path compare the editor content against.
        return (String)this.getModel().getValue(ORIGINALEXP);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        // Number, operator and condition buttons all insert text at the cursor. Any other
        // registered key only reaches the superclass.
        if (key.startsWith("num_") || key.startsWith("oper_") || key.startsWith("condition_")) {
            this.addOperationToEditor(key);
        }
    }

    /**
     * @param key
     * @Description 添加运算符到公式编辑器中
     **/
    private void addOperationToEditor(String key) {
        // Sends an insertValue payload so the editor adds the operator text for the key at its
        // cursor position, without replacing the content.
        CustomControl formulaeditor = this.getView().getControl(FORMULAEDITOR);
        Map<String, String> data = new HashMap<String, String>();
        // 指定调用插值方法
        data.put("method", "insertValue");
        // 根据key值获取运算符
        String value = FormulaOperatorUtils.getOperatorValue(key);
        // Condition keywords are wrapped in single spaces on both sides, so they do not merge with
        // the token typed before or after them.
        if (key.startsWith("condition_")) {
            value = " " + value + " ";
        }
        data.put("value", value);
        data.put("date", String.valueOf(new Date().getTime()));
        formulaeditor.setData(data);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Permission is checked in two stages: the history-entity check first, then the button
        // check on the formula entity. Either failure shows a notification and cancels before the
        // editor is asked for its value.
        FormOperate operate = (FormOperate)args.getSource();

        // 校验当前操作权限
        String notification = this.isValidatePermission(operate);
        if (StringUtils.isNotBlank(notification)) {
            this.getView().showErrorNotification(notification);
            args.setCancel(true);
            return;
        }

        // 判断是否拥有按钮的权限
        if (!this.checkIsHasButtonPerssion(operate)) {
            this.getView().showErrorNotification(
                SWCPermissionServiceHelper.getNoPermTips(operate.getOperateName().getLocaleValue()));
            args.setCancel(true);
            return;
        }

        // Only these keys need the editor text. Every other operation runs directly, without a
        // round trip to the editor.
        switch (operate.getOperateKey()) {
            case FORMULAPREVIEW:
            case FORMULAFORMAT:
            case CONFIRMCHANGE:
            case "refresh":
            case "close":
            case "save":
            case "submit":
            case SAVEASDRAFT:
                // 获取公式编辑器的值
                this.getFormulaEditorValue(operate, args);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        // Post-processing keyed by operation. Most branches update the editor control, because the
        // editor's read-only state and content are not bound to the model.
        switch (operate.getOperateKey()) {
            case SHOWFORMULA:
                // 打开公式示例界面
                this.openFormulaExamplePage("hsas_formulaexamplepage", ShowType.MainNewTabPage,
                    this.getFormulaExample());
                break;
            case "unsubmit":
                // 设置公式编辑器的为可写
                this.setFormulaEditorReadOnly(false);
                break;
            case "delete":
                // Setting CLOSEFLAG lets beforeClosed close the form straight away after a delete,
                // instead of asking the editor for its value first.
                SWCPageCache pageCache = new SWCPageCache(this.getView());
                pageCache.put(CLOSEFLAG, Boolean.TRUE);
                // 执行删除类似于关闭当前界面的操作
                break;
            case "submit":
            case CONFIRMCHANGE:
                // The editor is locked only when submit or confirm-change actually succeeded. A
                // failed operation leaves it writable.
                if (!args.getOperationResult().isSuccess()) {
                    return;
                }
                this.setFormulaEditorReadOnly(true);
                break;
            case "refresh":
                // cacheOriginalExp is the editor text that customEvent captured before invoking
                // refresh. It travels in the operation option because the model values are
                // reloaded by the refresh.
                String cacheOriginalExp = (String)operate.getOption().getVariableValue("cacheOriginalExp");
                // 清空公式描述；页面处于查看状态时，编辑器的值不用重新加载
                Html html = this.getView().getControl(DESCHTML);
                html.setConent(null);
                if (!FormulaViewServiceHelper.isViewStatus(this.getModel(), this.getView())) {
                    // 原始值与编辑器内的值一致时，无刷新操作
                    if (!SWCStringUtils.equals(cacheOriginalExp, this.getOriginalExp())) {
                        // 编辑器的值需要重新加载
                        this.setFormulaEditorValue(cacheOriginalExp);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * @param readOnly
     * @Description 设置公式编辑器是否可读
     **/
    private void setFormulaEditorReadOnly(boolean readOnly) {
        // Sends a setReadOnly payload. Three entries are expected, so the map is sized for them.
        CustomControl formulaEditor = this.getView().getControl(FORMULAEDITOR);
        Map<String, Object> data = new HashMap<String, Object>(3);
        // 指定调用设置只读方法
        data.put("method", "setReadOnly");
        data.put("readOnly", readOnly);
        data.put("date", String.valueOf(new Date().getTime()));
        formulaEditor.setData(data);
    }

    /**
     * @Description 刷新界面，公式编辑器对应的值
     * @param origialExp
     */
    private void setFormulaEditorValue(String origialExp) {
        // Replaces the whole editor content with the given expression; compare this with
        // insertValue, which inserts at the cursor.
        CustomControl formulaeditor = this.getView().getControl(FORMULAEDITOR);
        Map<String, Object> data = new HashMap<String, Object>(3);
        // 指定调用设置编辑器内容方法
        data.put("method", "setValue");
        data.put("value", origialExp);
        data.put("date", String.valueOf(new Date().getTime()));
        formulaeditor.setData(data);
    }

    /**
     * @Description 缓存当前操作并请求公式编辑器对应的值
     **/
    private void getFormulaEditorValue(FormOperate operate, BeforeDoOperationEventArgs args) {
        // The operation key doubles as the name of the option variable. customEvent and
        // checkAndParseExpBeforeSave set that variable to true when they re-invoke, and that is
        // how this method tells the second pass from the first.
        RefObject<String> afterConfirm = new RefObject<String>();
        if (!operate.getOption().tryGetVariableValue(operate.getOperateKey(), afterConfirm)) {
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            // Save-as-draft marks the record as a draft before the value is fetched.
            // checkAndParseExpBeforeSave sets isdraft back to FALSE when a later save parses
            // successfully.
            if (SWCStringUtils.equals(operate.getOperateKey(), SAVEASDRAFT)) {
                this.getModel().setValue(ISDRAFT, Boolean.TRUE);
                pageCache.put(OPERATION, operate.getOperateKey());
            } else if (SWCStringUtils.equals(operate.getOperateKey(), "refresh")) {
                pageCache.put(OPERATION, operate.getOperateKey());
                // 刷新时公式编辑器和树形控件的数据都需要重新加载
                pageCache.remove(CACHE_ALLDATA);
                pageCache.remove("itemTreeNode");
            } else {
                pageCache.put(OPERATION, operate.getOperateKey());
            }
            // Only the operation key is remembered. Because the cache has a single OPERATION slot,
            // a second request sent before the editor replies replaces the first key.
            this.getFormulaEditorValue();
            // 获取值异步，取消后续后台操作
            args.setCancel(true);
        }
    }

    /**
     * Handles the editor's reply to a getValue request; args is the editor's current expression
     * text. The cached OPERATION says why the value was requested. Without it the reply is
     * ignored, and it is removed at once so a later reply cannot run the same step twice.
     */
    public void customEvent(CustomEventArgs e) {
        String key = e.getKey();
        String args = e.getEventArgs();
        if (key.equals(FORMULAEDITOR)) {
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            String operateKey = pageCache.get(OPERATION, String.class);
            if (StringUtils.isEmpty(operateKey)) {
                return;
            }
            pageCache.remove(OPERATION);
            // 处理计算公式F7按钮
            if (SWCStringUtils.equals(operateKey, FORMULABASE_F7)) {
                // 全局变量，获取公式编辑原始值
                String originalexp = (String)this.getModel().getValue(ORIGINALEXP);
                boolean isChangeFlag = false;
                // 原始值与编辑器内的值不一致时，需要弹出提示框确认是否切换公式基础
                if (!SWCStringUtils.equals(originalexp, args)) {
                    isChangeFlag = true;
                }
                pageCache.put(ISCHANGEFLAG, isChangeFlag);
                return;
            }

            // An empty editor blocks save, submit, confirm-change, preview, format and
            // save-as-draft with an error. Close and refresh are allowed with empty content, so
            // the form can still be closed or reloaded.
            if (SWCStringUtils.isEmpty(args) && !SWCStringUtils.equals(operateKey, "close")
                && !SWCStringUtils.equals(operateKey, "refresh")) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("没有维护公式配置", "FormulaSettingEdit_16", "swc-hsas-formplugin", new Object[] {}));
                return;
            }

            // 设置全局变量值
            this.getModel().setValue(ORIGINALEXP, args);

            switch (operateKey) {
                case "save":
                case "submit":
                case CONFIRMCHANGE:
                    // 解析入参表达式
                    this.checkAndParseExpBeforeSave(operateKey);
                    break;
                case FORMULAPREVIEW:
                    // 打开公式预览界面
                    this.openFormulaExamplePage("hsas_formulapreview", ShowType.Modal, args);
                    break;
                case FORMULAFORMAT:
                    this.formatFormulaExp(operateKey);
                    break;
                case "close":
                case "refresh":
                case SAVEASDRAFT:
                    // operateOption为了干预方法自身的校验逻辑
                    OperateOption operateOption = OperateOption.create();
                    if (SWCStringUtils.equals(operateKey, "refresh")) {
                        operateOption.setVariableValue("cacheOriginalExp", args);
                        // The flag is read by initFormulaEditor on the bind that follows the
                        // refresh.
                        pageCache.put(REFRESHFLAG, "true");
                    }
                    // 关闭界面操作时，需要设置标识为true，不需要弹出二次提示框
                    else if (SWCStringUtils.equals(operateKey, "close")) {
                        // Without this flag, beforeClosed would request the editor value again and
                        // cancel the close a second time.
                        pageCache.put(CLOSEFLAG, Boolean.TRUE);
                    }
                    operateOption.setVariableValue(operateKey, "true");
                    this.getView().invokeOperation(operateKey, operateOption);
                    break;
                default:
                    break;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void checkAndParseExpBeforeSave(String operateKey) {
        // 调用后台进行公式的解析（生成公式执行与唯一标识的类）
        FormulaParseService formulaParse = new FormulaParseService();
        // 获取所有薪酬项目、函数等基础数据
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // The parser gets the item and function map straight from the page cache. If the entry has
        // been removed, for example by a refresh, it receives null.
        Map<String, Map<String, Map<String, Object>>> dataMap =
            (Map<String, Map<String, Map<String, Object>>>)pageCache.get(CACHE_ALLDATA, Map.class);
        FormulaInfo formulaInfo = null;
        try {
            formulaInfo = formulaParse.parseFormula(this.getModel().getDataEntity(), dataMap);
            // 确认变更时，仅在数据有改动时更新公式相关字段
            if (!SWCStringUtils.equals(operateKey, CONFIRMCHANGE)
                || (this.getModel().getDataChanged() && SWCStringUtils.equals(operateKey, CONFIRMCHANGE))) {
                this.getModel().setValue("executeexp", formulaInfo.getExecuteCode());
                this.getModel().setValue("uniquecodeexp", formulaInfo.getUniqueKeyCode());
                this.getModel().setValue(ORIGINALEXP, formulaInfo.getOriginalCode());
                this.getModel().setValue(ISDRAFT, Boolean.FALSE);
                this.getModel().setValue("formulaexp", formulaInfo.getOriginalCode());
                // Each dependency set is stored as one comma-joined string of unique codes; for
                // example a set holding a and b is stored as "a,b".
                this.getModel().setValue("dependonfunc", SWCListUtils.join(formulaInfo.getFcUniqueCodeSet(), ","));
                this.getModel().setValue("dependonbitem", SWCListUtils.join(formulaInfo.getBcUniqueCodeSet(), ","));
                this.getModel().setValue("dependonsitem", SWCListUtils.join(formulaInfo.getSlUniqueCodeSet(), ","));
                this.getModel().setValue("dependonbsitem", SWCListUtils.join(formulaInfo.getBsUniqueCodeSet(), ","));
                this.getModel().setValue("dependonsditem", SWCListUtils.join(formulaInfo.getSdUniqueCodeSet(), ","));
                this.getModel().setValue("dependonsitemforfunc",
                    SWCListUtils.join(formulaInfo.getSlForFuncUniqueCodeSet(), ","));
                // 设置缓存
                FormulaCacheUtils.putFormulaDataToCacheMap(new DynamicObject[] {this.getModel().getDataEntity()}, 1);
            }
        } catch (Exception e) {
            logger.error(e);
            String msg = e.getMessage();
            // Some exceptions carry no message. A fixed localized text then stands in for it, so
            // the user never sees an empty notification.
            if (msg == null) {
                msg = ResManager.loadKDString("公式配置不正确", "FormulaSettingEdit_19", "swc-hsas-formplugin", new Object[] {});
            }
            this.getView().showErrorNotification(msg);
            // Returning here means the operation is never re-invoked, so a parse failure leaves
            // the save or submit cancelled.
            return;
        }
        // Re-invoking with the variable set lets the operation pass beforeDoOperation and actually
        // run.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue(operateKey, "true");
        this.getView().invokeOperation(operateKey, operateOption);
    }

    /**
     * @Description 后台获取公式编辑器值
     **/
    private void getFormulaEditorValue() {
        // Sends a getValue payload. The editor answers asynchronously through customEvent with the
        // key formulaeditor.
        CustomControl formulaEditor = this.getView().getControl(FORMULAEDITOR);
        Map<String, String> data = new HashMap<String, String>();
        // 指定调用取值方法
        data.put("method", "getValue");
        data.put("date", String.valueOf(new Date().getTime()));
        formulaEditor.setData(data);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        switch (fieldKey) {
            // Opening the lookup also starts a value request. Its reply sets ISCHANGEFLAG before
            // the user can finish choosing a new base.
            case FORMULABASE:
                // 过滤逻辑
                List<QFilter> qFilters = Lists.newArrayList();

                SWCPageCache pageCache = new SWCPageCache(this.getView());
                pageCache.put(OPERATION, FORMULABASE_F7);

                this.getFormulaEditorValue();

                ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
                // Approved records are excluded from the lookup list.
                param.setShowApproved(false);

                // 简单列表需要设置如何控制数据
                param.setCustomParam("isNotFilterDataFlag", Boolean.TRUE);

                // 拥有全部组织权限时，不按组织过滤
                HasPermOrgResult hasPermOrgResult =
                    SWCPermissionServiceHelper.getPermOrgs("/UHMBBGZQ65X", HSAS_FORMULABASE);
                // With permission on all organizations, no extra filters are set, so neither the
                // organization filter nor the main-organization filter below is applied.
                if (hasPermOrgResult.hasAllOrgPerm()) {
                    break;
                }

                // The resulting filter is (useorg in the permitted organizations and status A or
                // B) or status C. Records with status C are listed whatever their use
                // organization.
                QFilter statusQFilter = new QFilter("status", "=", "C");
                // 按有权限的使用组织过滤
                QFilter orgQFilter =
                    new QFilter("useorg", "in", hasPermOrgResult.getHasPermOrgs()).and(new QFilter("status", "in",
                        Arrays.asList(new String[] {"A", "B"})));

                qFilters.add(orgQFilter.or(statusQFilter));

                // 按业务组织过滤
                qFilters.add(createMainOrgFilter());
                // 设置过滤条件
                param.getListFilterParameter().setQFilters(qFilters);
                break;
            default:
                break;
        }
    }

    /**
     * 根据主业务组织构造计算公式基础的基础资料过滤条件
     */
    public QFilter createMainOrgFilter() {
        // Reads the main organization from the show parameter. Long.parseLong throws on a
        // non-numeric value. A blank parameter returns null and adds no organization condition of
        // its own.
        String mainOrgId = (String)this.getView().getFormShowParameter().getCustomParam("mainorgId");
        if (StringUtils.isNotBlank(mainOrgId)) {
            // 按组织获取基础资料过滤条件
            long orgID = Long.parseLong(mainOrgId);
            IBaseDataService baseDataService =
                (IBaseDataService)this.getModel().getService(IBaseDataService.class);
            // The base-data service builds the data filter for hsas_formulabase on that
            // organization.
            QFilter qFilter = baseDataService.getBaseDataFilter("hsas_formulabase", orgID);
            return qFilter;
        }

        return null;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if (SWCStringUtils.equals("formulabase", propertyName)) {
            ChangeData[] changeData = e.getChangeSet();
            // Only the first entry of the change set is examined. Clearing the field, which makes
            // the new value null, neither opens a page nor asks for confirmation.
            ChangeData data = changeData[0];
            if (data.getNewValue() == null) {
                return;
            }
            DynamicObject newData = (DynamicObject)data.getNewValue();
            Long pkId = (Long)newData.getPkValue();
            String name = newData.getString("name");
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            // 切换计算公式基础页面是否需要被打开
            Boolean cancleFlag = pageCache.get(CANCLEFLAG, Boolean.class);
            // CANCLEFLAG is set by confirmCallBack just before it writes the old base back. This
            // branch consumes it so that the revert does not open a page or show the dialog again.
            if (cancleFlag != null && cancleFlag) {
                pageCache.remove(CANCLEFLAG);
                return;
            }
            Boolean isChangeFlag = pageCache.get(ISCHANGEFLAG, Boolean.class);
            // The change flag applies to one selection only and is removed whether or not it was
            // set. If the editor reply has not arrived yet, the flag is missing and the switch is
            // treated as unchanged.
            pageCache.remove(ISCHANGEFLAG);
            if (isChangeFlag != null && isChangeFlag) {
                // 缓存待切换的公式基础，供确认回调使用
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("id", pkId);
                map.put("name", name);
                DynamicObject oldData = (DynamicObject)data.getOldValue();
                // The old base id is kept as a string so that confirmCallBack can restore it with
                // Long.valueOf if the user cancels; it is null when the field was empty before.
                map.put("oldId", oldData == null ? null : String.valueOf(oldData.getPkValue()));
                pageCache.put(FORMULABASEMAP, map);
                ConfirmCallBackListener confirmCallBacks =
                    new ConfirmCallBackListener(FORMULABASECONFIRMFLAG, this);
                Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                    ResManager.loadKDString("返回编辑", "FormulaSettingEdit_20", "swc-hsas-formplugin", new Object[] {}));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                    ResManager.loadKDString("切换公式", "FormulaSettingEdit_21", "swc-hsas-formplugin", new Object[] {}));
                // The standard Cancel and Yes results are relabeled, and confirmCallBack treats
                // any result other than Yes as cancel.
                MessageBoxOptions options = MessageBoxOptions.OKCancel;
                String msg = ResManager.loadKDString(
                    "检测到您有更改内容，是否不保存直接切换公式？\r\n若不保存，将丢失这些更改。", "FormulaSettingEdit_22",
                    "swc-hsas-formplugin", new Object[] {});
                String changeDesc = ResManager.loadKDString("公式内容", "FormulaSettingEdit_23", "swc-hsas-formplugin", new Object[] {});
                this.getView().showConfirm(msg, changeDesc, options, ConfirmTypes.Default, confirmCallBacks,
                    btnNameMaps);
            } else {
                // With no unsaved editor change, the form for the new base opens at once in the
                // current form.
                this.openNewFormulaSettingPage(pkId, name);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // 切换计算公式基础确认标识
        if (SWCStringUtils.equals(FORMULABASECONFIRMFLAG, e.getCallBackId())) {
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            // 确认切换
            if (e.getResult() == MessageBoxResult.Yes) {
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>)pageCache.get(FORMULABASEMAP, Map.class);
                pageCache.remove(FORMULABASEMAP);
                Long pkId = (Long)map.get("id");
                String name = (String)map.get("name");
                this.openNewFormulaSettingPage(pkId, name);
            }
            // 取消切换
            else {
                // 重置回原值
                String formulaBaseId = (String)this.getView().getFormShowParameter().getCustomParam("formulabaseId");
                if (SWCStringUtils.isEmpty(formulaBaseId)) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>)pageCache.get(FORMULABASEMAP, Map.class);
                    formulaBaseId = map == null ? null : (String)map.get("oldId");
                }
                if (SWCStringUtils.isEmpty(formulaBaseId)) {
                    // Clearing the field needs no CANCLEFLAG, because propertyChanged already
                    // returns when the new value is null.
                    this.getModel().setValue(FORMULABASE, null);
                } else {
                    // The flag must be set before setValue, because writing the old base fires
                    // propertyChanged again, and that call has to see the flag.
                    pageCache.put(CANCLEFLAG, Boolean.TRUE);
                    this.getModel().setValue(FORMULABASE, Long.valueOf(formulaBaseId));
                }
            }
        }
    }

    /**
     * @Description 在当前页面打开计算公式基础对应的计算公式，已存在计算公式时打开该记录
     * @param pkId
     * @param name
     */
    private void openNewFormulaSettingPage(Long pkId, String name) {
        // Opens hsas_formula in place of the current form with formulabaseId as a parameter. If a
        // formula already references the base, its record is opened; otherwise a new record is
        // created, and setFormulaBaseInfo fills the base from that parameter.
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("hsas_formula");
        showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
        showParameter.setCustomParam("formulabaseId", String.valueOf(pkId));
        SWCDataServiceHelper formulaHelper = new SWCDataServiceHelper("hsas_formula");
        DynamicObject[] result =
            formulaHelper.query(new QFilter[] {new QFilter("formulabase", "=", pkId)});
        // When several formulas reference the base, the first result returned by the query is
        // used.
        if (result != null && result.length > 0) {
            DynamicObject formulaData = result[0];
            Long formulaId = (Long)formulaData.getPkValue();
            showParameter.setPkId(formulaId);
        }
        // The caption is the localized form name, a hyphen and the base name, for example a base
        // named Base1 gives the caption name-Base1.
        showParameter.setCaption(ResManager.loadKDString("计算公式", "FormulaBaseList_1", "swc-hsas-formplugin", new Object[] {})
            + "-" + name);
        this.getView().showForm(showParameter);
    }

    private void formatFormulaExp(String operateKey) {
        FormulaFormatService formatService = new FormulaFormatService();
        try {
            // Formatting works on the data entity, whose originalexp customEvent has just set to
            // the editor text. The formatted text is then pushed back with setValue, but the
            // model's originalexp is not changed here.
            String formulaInfo = formatService.formatFormulaExp(this.getModel().getDataEntity());
            CustomControl formulaEditor = this.getView().getControl(FORMULAEDITOR);
            Map<String, String> data = new HashMap<String, String>();
            // 指定调用设置编辑器内容方法
            data.put("method", "setValue");
            data.put("value", formulaInfo);
            data.put("date", String.valueOf(new Date().getTime()));
            formulaEditor.setData(data);
            this.getView().showSuccessNotification(
                ResManager.loadKDString("格式标准化成功", "FormulaSettingEdit_24", "swc-hsas-formplugin", new Object[] {}));
        } catch (Exception e1) {
            // Unlike checkAndParseExpBeforeSave, no fallback text is used here, so an exception
            // without a message produces a notification without text.
            logger.error(e1);
            this.getView().showErrorNotification(e1.getMessage());
        }
    }

    private void openFormulaExamplePage(String formId, ShowType type, String args) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(type);
        // Both the example page and the preview page take their text through the same content
        // parameter.
        showParameter.setCustomParam("content", args);
        this.getView().showForm(showParameter);
    }

    /**
     * @return String
     * @Description 获取公式示例
     **/
    private String getFormulaExample() {
        String example = "";
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_formulaexample");
        String queryField = "id,number,formulacontent";
        // Selects a single formula example with status C whose enable field is 1. If none matches,
        // a localized message is returned and shown in its place.
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        DynamicObject result = helper.queryOne(queryField, new QFilter[] {filter});
        if (StringUtils.isNotBlank(result)) {
            example = result.getString("formulacontent");
        } else {
            example = ResManager.loadKDString("沒有配置公式示例", "FormulaSettingEdit_17", "swc-hsas-formplugin", new Object[] {});
        }
        return example;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The first close request is always cancelled, so the editor value can be fetched first.
        // customEvent then sets CLOSEFLAG and invokes close, and on that second call the flag is
        // removed and the close is allowed.
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        Boolean closeFlag = pageCache.get(CLOSEFLAG, Boolean.class);
        if (closeFlag != null && closeFlag) {
            pageCache.remove(CLOSEFLAG);
            return;
        }
        pageCache.put(OPERATION, "close");
        this.getFormulaEditorValue();
        e.setCancel(true);
    }

    private boolean checkIsHasButtonPerssion(FormOperate operate) {
        boolean isHasPerssion = true;
        // Button permissions are checked only when the form shows hsas_formula. On any other
        // entity, and for any key not listed, the check passes.
        if ("hsas_formula".equals(this.getView().getEntityId())) {
            switch (operate.getOperateKey()) {
                case "submit":
                    isHasPerssion =
                        SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", HSAS_FORMULABASE,
                            "804f6478000000ac");
                    break;
                case "unsubmit":
                    isHasPerssion =
                        SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", HSAS_FORMULABASE,
                            "80513207000000ac");
                    break;
                case "audit":
                    isHasPerssion =
                        SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", HSAS_FORMULABASE,
                            "47162f66000000ac");
                    break;
                case "donothing_modifyafteraudit":
                    isHasPerssion =
                        SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", HSAS_FORMULABASE,
                            "4730fc9f000029ae");
                    break;
                case "donothing_viewhis":
                    isHasPerssion =
                        SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", HSAS_FORMULABASE,
                            "0=KX5+QZ1K6A");
                    break;
                case "save":
                    // Save and save-as-draft share the modify-permission check, which is skipped
                    // for newly added records.
                    isHasPerssion = this.checkIsHaveModifyPerm();
                    break;
                case SAVEASDRAFT:
                    isHasPerssion = this.checkIsHaveModifyPerm();
                    break;
                default:
                    break;
            }
        }
        return isHasPerssion;
    }

    private boolean checkIsHaveModifyPerm() {
        // When the caller opens the form with isNewAddFlag TRUE, save is allowed without the
        // modify permission; a missing parameter counts as false.
        Boolean isNewAddFlag = (Boolean)this.getView().getFormShowParameter().getCustomParam("isNewAddFlag");
        if (isNewAddFlag != null && isNewAddFlag) {
            return true;
        } else {
            return  SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", HSAS_FORMULABASE,
                    "4715a0df000000ac");
        }
    }


    private String isValidatePermission(FormOperate operate) {
        // Applies only to the history entity hsas_formulahis. It returns the localized denial text
        // for the first failed check, and null when the operation is allowed or has no check here.
        if ("hsas_formulahis".equals(this.getView().getEntityId())) {
            switch (operate.getOperateKey()) {
                // Confirm-change on history records is checked against the history entity, using
                // the same permission item as modify-after-audit on the formula base.
                case "donothing_confirmchange":
                    boolean isValidate =
                        SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_formulahis",
                            "4730fc9f000029ae");
                    if (!isValidate) {
                        return ResManager.loadKDString("您没有业务对象[计算公式历史]的[确认变更]操作的功能权限", "FormualBaseHisList_4",
                            "swc-hsas-formplugin", new Object[0]);
                    }
                    break;
                case "delete":
                    boolean isValidateD =
                        SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_formulahis",
                            "4715e1f1000000ac");
                    if (!isValidateD) {
                        return ResManager.loadKDString("您没有业务对象[计算公式历史]的[删除]操作的功能权限", "FormualBaseHisList_1",
                            "swc-hsas-formplugin", new Object[0]);
                    }
                    break;
                case "donothing_abandon":
                    boolean isValidateA =
                        SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_formulahis",
                            "0=KX5+R7YTRT");
                    if (!isValidateA) {
                        return ResManager.loadKDString("您没有业务对象[计算公式历史]的[废弃]操作的功能权限", "FormualBaseHisList_2",
                            "swc-hsas-formplugin", new Object[0]);
                    }
                    break;
                case "save":
                    boolean isValidateS =
                        SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", "hsas_formulahis",
                            "0=KX5+QVF5+R");
                    if (!isValidateS) {
                        return ResManager.loadKDString("您没有业务对象[计算公式历史]的[保存]操作的功能权限", "FormualBaseHisList_3",
                            "swc-hsas-formplugin", new Object[0]);
                    }
                    break;
            }
        }
        return null;
    }

}
