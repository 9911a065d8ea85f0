/*
 * Edits a person-add rule whose conditions are built in the "rulegrid" filter grid over the
 * "hsas_salaryfilehisquery" query entity and stored as JSON in "rulecontent". Before data binding,
 * the tab title is updated and the grid columns are cut down to a fixed, ordered list with
 * localized captions and trimmed compare types. After binding, the stored JSON is loaded back into
 * the grid. On save, save-and-new, submit, audit, confirm-change and preview, and again on close,
 * the grid condition is written back to "rulecontent" if its parsed filter differs from the stored
 * one. For operations the condition is also validated, and any failure cancels the operation.
 * After preview, a modal preview form opens with the stored rule content.
 */
package kd.swc.hsas.formplugin.web.basedata.personrule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterMetadata;
import kd.bos.entity.filter.FilterUtil;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.swc.hsbp.common.entity.SWCI18NParam;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 *
 * 详情页
 */
public class CalPersonAddRuleEdit extends SWCDataBaseEdit {
    /**
     * Localized caption for each allowed query field; a generated grid column is kept only when
     * its field name is a key here.
     */
    private static Map<String, SWCI18NParam> filedNameLangMap = new HashMap<>(16);
    /**
     * Compare type ids offered for columns whose type is neither "date" nor "enum".
     */
    private static Set<String> baseCompareTypes = new HashSet<>(16);
    /**
     * Compare type ids offered for "date" columns; "enum" columns keep every compare type the
     * platform generates.
     */
    private static Set<String> dateCompareTypes = new HashSet<>(16);
    /**
     * Display order of the grid columns; initRuleGrid looks up each name here in the kept columns
     * and adds them in this order.
     */
    private static String[] fileds = {"payrollregion.name","depcytype.name", "startpaydate", "adminorg.name", "isescrowstaff",
            "hsas_empposorgrelhis.enterprise.name", "hsas_empposorgrelhis.laborreltype.name",
            "hsas_empposorgrelentryhis.laborrelstatus.name",
            "hsas_empposorgrelhis.company.name", "hsas_empposorgrelhis.adminorg.name", "hsas_empposorgrelhis.position.name",
            "hsas_empposorgrelentryhis.joblevel.name",
            "hsas_empposorgrelentryhis.jobgrade.name", "hsas_empposorgrelhis.postype.name", "hsas_empposorgrelhis.isprimary"};

    private static final Log logger = LogFactory.getLog(CalPersonAddRuleEdit.class);
    /**
     * Operation key of the preview button; handled both before the operation, to store and check
     * the rule, and after it, to open the preview form.
     */
    private static final String DONOTHING_PREVIEW = "donothing_preview";
    /**
     * Operation key for abandoning changes; only its after-operation result is used.
     */
    private static final String DONOTHING_ABANDON = "donothing_abandon";
    static {
        // Captions are resolved with loadKDString each time initRuleGrid runs, so the current
        // user's language applies, not the language at class load.
        filedNameLangMap.put("payrollregion.name", new SWCI18NParam("发薪管理属地","CalPersonAddRuleEdit_0", "swc-hsas-formplugin"));
        filedNameLangMap.put("depcytype.name", new SWCI18NParam("属地员工类别","CalPersonAddRuleEdit_1", "swc-hsas-formplugin"));
        filedNameLangMap.put("startpaydate", new SWCI18NParam("开始发薪年月","CalPersonAddRuleEdit_2", "swc-hsas-formplugin"));
        filedNameLangMap.put("adminorg.name", new SWCI18NParam("挂靠行政组织","CalPersonAddRuleEdit_3", "swc-hsas-formplugin"));
        filedNameLangMap.put("isescrowstaff", new SWCI18NParam("代管员工","CalPersonAddRuleEdit_4", "swc-hsas-formplugin"));
        filedNameLangMap.put("hsas_empposorgrelhis.enterprise.name", new SWCI18NParam("用人单位","CalPersonAddRuleEdit_5", "swc-hsas-formplugin"));
        filedNameLangMap.put("hsas_empposorgrelhis.laborreltype.name", new SWCI18NParam("用工关系类型","CalPersonAddRuleEdit_6", "swc-hsas-formplugin"));
        filedNameLangMap.put("hsas_empposorgrelentryhis.laborrelstatus.name", new SWCI18NParam("用工关系状态","CalPersonAddRuleEdit_7", "swc-hsas-formplugin"));
        filedNameLangMap.put("hsas_empposorgrelhis.company.name", new SWCI18NParam("公司","CalPersonAddRuleEdit_16", "swc-hsas-formplugin"));
        filedNameLangMap.put("hsas_empposorgrelhis.adminorg.name", new SWCI18NParam("部门","CalPersonAddRuleEdit_8", "swc-hsas-formplugin"));
        filedNameLangMap.put("hsas_empposorgrelhis.position.name", new SWCI18NParam("岗位","CalPersonAddRuleEdit_9", "swc-hsas-formplugin"));
        filedNameLangMap.put("hsas_empposorgrelhis.postype.name", new SWCI18NParam("任职类型","CalPersonAddRuleEdit_11", "swc-hsas-formplugin"));
        filedNameLangMap.put("hsas_empposorgrelhis.isprimary", new SWCI18NParam("是否主任职","CalPersonAddRuleEdit_12", "swc-hsas-formplugin"));
        filedNameLangMap.put("hsas_empposorgrelentryhis.joblevel.name", new SWCI18NParam("职级","CalPersonAddRuleEdit_13", "swc-hsas-formplugin"));
        filedNameLangMap.put("hsas_empposorgrelentryhis.jobgrade.name", new SWCI18NParam("职等","CalPersonAddRuleEdit_14", "swc-hsas-formplugin"));
        // Equality, membership and null checks only; for example, a "like" compare type offered by
        // the platform for a name field is dropped.
        baseCompareTypes.add(CompareTypeEnum.EQUAL.getId());
        baseCompareTypes.add(CompareTypeEnum.NOTEQUAL.getId());
        baseCompareTypes.add(CompareTypeEnum.IN.getId());
        baseCompareTypes.add(CompareTypeEnum.NOTIN.getId());
        baseCompareTypes.add(CompareTypeEnum.ISNULL.getId());
        baseCompareTypes.add(CompareTypeEnum.ISNOTNULL.getId());
        dateCompareTypes.add(CompareTypeEnum.THISMONTH.getId());
        dateCompareTypes.add(CompareTypeEnum.LASTMONTH.getId());
        dateCompareTypes.add(CompareTypeEnum.LASTTHREEMONTH.getId());
        dateCompareTypes.add(CompareTypeEnum.THISQUARTER.getId());
        dateCompareTypes.add(CompareTypeEnum.LASTQUARTER.getId());
        dateCompareTypes.add(CompareTypeEnum.THISYEAR.getId());
        dateCompareTypes.add(CompareTypeEnum.LASTYEAR.getId());
        dateCompareTypes.add(CompareTypeEnum.NEXTMONTH.getId());
        dateCompareTypes.add("26");
        dateCompareTypes.add(CompareTypeEnum.NEXTQUARTER.getId());
        dateCompareTypes.add(CompareTypeEnum.NEXTYEAR.getId());
        dateCompareTypes.add(CompareTypeEnum.BETWEEN.getId());
        dateCompareTypes.add(CompareTypeEnum.EQUAL.getId());
        dateCompareTypes.add(CompareTypeEnum.NOTEQUAL.getId());
        dateCompareTypes.add(CompareTypeEnum.ISNULL.getId());
        dateCompareTypes.add(CompareTypeEnum.ISNOTNULL.getId());
        dateCompareTypes.add(CompareTypeEnum.GREATER.getId());
        dateCompareTypes.add(CompareTypeEnum.LESS.getId());
        dateCompareTypes.add(CompareTypeEnum.GREATEROREQUAL.getId());
        dateCompareTypes.add(CompareTypeEnum.LESSOREQUAL.getId());
    }

    /**
     * Rebuilds the grid's column set from query metadata each time the form binds. Runs from
     * beforeBindData, so afterBindData can then set saved rows into a grid that already has its
     * final columns and compare types.
     */
    private void initRuleGrid() {
        FilterGrid filterGrid = this.getView().getControl("rulegrid");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition fc = filterGridState.getFilterCondition();
        // Drops any rows already held in the grid state; the saved rule is set again from
        // "rulecontent" in afterBindData.
        fc.getFilterRow().clear();
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        QueryEntityType dataEntityType = (QueryEntityType) EntityMetadataCache
                .getDataEntityType("hsas_salaryfilehisquery");
        List<Map<String, Object>> filterColumns = entityTypeUtil.createFilterColumns(dataEntityType, false);
        Map<String,Map<String,Object>> useFilterColumnsMap = new HashMap<>(10);
        for (Map<String, Object> filterColumn : filterColumns) {
            String filedName = (String) filterColumn.get("fieldName");
            // A missing caption means the field is not in the allowed set, and its column is
            // neither changed nor kept.
            SWCI18NParam fieldLang = filedNameLangMap.get(filedName);
            if (fieldLang != null) {
                useFilterColumnsMap.put(filedName,filterColumn);
                filterColumn.put("fieldCaption", fieldLang.loadKDString());
                String type = (String) filterColumn.get("type");
                // Base-data style columns get the reduced set from getBaseDataCompareTypeDtos,
                // which also guarantees an "is null" option; enum columns fall through both
                // branches unchanged.
                if (!SWCStringUtils.equals(type, "date") && !SWCStringUtils.equals(type, "enum")) {
                    List<CompareTypeDto> compareTypes = (List<CompareTypeDto>) filterColumn.get("compareTypes");
                    List<CompareTypeDto> newCompareTypes = getBaseDataCompareTypeDtos(compareTypes);
                    // 根据新的比较类型过滤list
                    filterColumn.put("compareTypes", newCompareTypes);
                } else if (SWCStringUtils.equals(type, "date")) {
                    List<CompareTypeDto> compareTypes = (List<CompareTypeDto>) filterColumn.get("compareTypes");
                    List<CompareTypeDto> newCompareTypes = new ArrayList<>(10);
                    for (CompareTypeDto compareType : compareTypes) {
                        // Keeps the platform's order and drops ids outside dateCompareTypes; for
                        // example, EQUAL, BETWEEN and an id not in the set give EQUAL, BETWEEN.
                        if (dateCompareTypes.contains(compareType.getId())) {
                            newCompareTypes.add(compareType);
                        }
                    }
                    // 根据新的比较类型过滤list
                    filterColumn.put("compareTypes", newCompareTypes);
                }
            }
        }
        // Columns are added in fileds order rather than metadata order, so this array alone
        // decides the order the user sees.
        List<Map<String,Object>> useFilterColumns = new ArrayList<>(10);
        for(String filed:fileds){
            useFilterColumns.add(useFilterColumnsMap.get(filed));
        }
        filterGrid.setFilterColumns(useFilterColumns);
        filterGrid.setEntityNumber("hsas_salaryfilehisquery");
    }

    @Override
    public void afterBindData(EventObject e) {
        FilterGrid filterGrid = this.getView().getControl("rulegrid");
        DynamicObject rule = this.getModel().getDataEntity();
        String ruleContent = rule.getString("rulecontent");
        if (SWCStringUtils.isNotEmpty(ruleContent)) {
            FilterCondition condition = SerializationUtils.fromJsonString(ruleContent, FilterCondition.class);
            filterGrid.SetValue(condition);
        }
    }

    /**
     * 获取基础数据类型的比较类型列表，只是需要一部分，不能全部显示
     *
     * @param compareTypes 全部的比较类型列表
     * @return 部分比较类型列表
     */
    private List<CompareTypeDto> getBaseDataCompareTypeDtos(final List<CompareTypeDto> compareTypes) {
        // Keeps the entries whose id is in baseCompareTypes, in input order, and appends an ISNULL
        // entry built from platform filter metadata when the input had none. Example: input EQUAL,
        // LIKE, IN yields EQUAL, IN, ISNULL.
        List<CompareTypeDto> newCompareTypes = new ArrayList<>();
        boolean hasIsNull = false;
        for (CompareTypeDto compareType : compareTypes) {
            if (baseCompareTypes.contains(compareType.getId())) {
                newCompareTypes.add(compareType);
            }
            // Tracks ISNULL in the input; since ISNULL is also in baseCompareTypes, an existing
            // entry is already kept above and is never appended a second time.
            if (SWCStringUtils.equals(CompareTypeEnum.ISNULL.getId(), compareType.getId())) {
                hasIsNull = true;
            }
        }
        if (!hasIsNull) {
            List<CompareType> types = new ArrayList<>(10);
            types.add(FilterMetadata.get().getCompareTypeByCompareTypeId(CompareTypeEnum.ISNULL.getId()));
            List<CompareTypeDto> compareTypeDtos = FilterUtil.getCompareTypeDtos(types);
            newCompareTypes.addAll(compareTypeDtos);
        }
        return newCompareTypes;
    }

    /**
     * 界面加载完成后
     *
     * @param e
     */
    @Override
    public void afterLoadData(EventObject e) {
        // 如果是申请页面，不显示预览按钮
        getModel().setDataChanged(false);
        // The data-changed flag is reset first so that loading does not count as an unsaved edit;
        // the preview button is then hidden according to the loaded data status.
        hidePreviewBtn();
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Order matters: the tab title and grid columns are set before binding, so afterBindData
        // fills a grid whose columns are already configured.
        super.beforeBindData(e);
        updateTabName();
        initRuleGrid();
    }

    private void hidePreviewBtn() {
        // Both conditions must hold: the entity id ends in "his" and "datastatus" equals the
        // string "-1".
        if (this.getView().getEntityId().endsWith("his") && "-1".equals(getModel().getValue("datastatus"))) {
            this.getView().setVisible(Boolean.FALSE, "bar_preview");
        }
    }

    /**
     * Renames this page's tab in the app view's "_submaintab_" control to "display name - rule
     * name", for example "X - Y" for display name X and name Y. Does nothing when there is no main
     * view, when the rule has no name, or for the "hsas_calperaddcfghis" entity. The app view is
     * found by its app id joined with the main view's page id.
     */
    private void updateTabName() {
        IFormView mainView = this.getView().getMainView();
        if (mainView == null) {
            return;
        }
        IFormView appView = SessionManager.getCurrent()
                .getViewNoPlugin(getView().getFormShowParameter().getAppId() + mainView.getPageId());
        Tab tab = appView.getControl("_submaintab_");
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(this.getView().getEntityId());
        String displayName = mainEntityType.getDisplayName().getLocaleValue();
        String name = this.getModel().getDataEntity().getString("name");
        // 基本信息实体名称不需要修改
        if (SWCStringUtils.isNotEmpty(name) && !SWCStringUtils.equals(this.getView().getEntityId(), "hsas_calperaddcfghis")) {
            // 设置标题
            displayName = displayName + " - " + name;
            tab.updateTabName(getView().getPageId(), displayName);
            // The tab control belongs to the app view, so that view's pending actions are sent for
            // the new title to reach the client.
            getView().sendFormAction(appView);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            // 保存、提交和审核
            case "save":
            case "saveandnew":
            case "submit":
            case "audit":
            case "donothing_confirmchange":
                // Passing true both stores the grid into "rulecontent" and validates it; a failed
                // check cancels this operation through args.
                setFilterContent(true,args);
                break;
            // 预览
            case DONOTHING_PREVIEW:
                // Preview also stores the grid first; afterDoOperation then reads the updated
                // "rulecontent" and passes it to the preview form.
                setFilterContent(true,args);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            // 放弃
            case DONOTHING_ABANDON:
                // Only after a successful abandon is the preview button visibility checked again
                // against the current data status.
                if (args.getOperationResult().isSuccess()) {
                    hidePreviewBtn();
                }
                break;
            // 预览
            case DONOTHING_PREVIEW:
                // 弹出预览
                FormShowParameter formShowParameter = new FormShowParameter();
                // The modal preview gets the rule content, this form's entity id as "permEntity"
                // and the rule's org id; the close callback key sends the preview's close event
                // back to this plugin.
                formShowParameter.setFormId("hsas_previewpersoncfg");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCustomParam("rulecontent", getModel().getDataEntity().getString("rulecontent"));
                formShowParameter.setCustomParam("permEntity", this.getView().getEntityId());
                formShowParameter.setCustomParam("org",getModel().getDataEntity().getLong("org.id"));
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "hsas_previewpersoncfg"));
                this.getView().showForm(formShowParameter);
                break;
            default:
                break;
        }
    }

    /**
     * 设置筛选内容
     * @param isCheck  是否校验
     * @param args  操作事件，只用于提交、保存等，关闭时传入 null
     */
    private void setFilterContent(boolean isCheck,BeforeDoOperationEventArgs args) {
        // Converts the grid's current condition to JSON and writes it to "rulecontent" only when
        // it parses to a different filter than the stored JSON. With isCheck set, it then requires
        // at least one row and balanced brackets, and parses the JSON again. Any KDBizException
        // raised here cancels the operation and shows its message; args is used only in that
        // branch, which is why closing passes null.
        FilterGrid filterGrid = this.getView().getControl("rulegrid");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        List<SimpleFilterRow> relFilters = filterCondition.getFilterRow();
        // Comparing parsed filter strings instead of raw JSON means grid state that produces the
        // same filter leaves "rulecontent", and so the dirty flag, untouched.
        String data = SerializationUtils.toJsonString(filterCondition);
        String oldData = getModel().getDataEntity().getString("rulecontent");
        QueryEntityType entityType = (QueryEntityType)EntityMetadataCache.getDataEntityType("hsas_salaryfilehisquery");
        String newFilterStr = "";
        String oldFilterStr = "";
        try{
            // A parse failure is only logged and leaves the string empty; if both sides fail, both
            // are empty and "rulecontent" is not updated.
            newFilterStr = PermCommonUtil.getQFilterFromFilterGridJsonStr(entityType,data).toString();
        }catch (Exception e){
            logger.error("核算人员规则添加解析sql条件错误"+e.getMessage());
        }
        try{
            oldFilterStr = PermCommonUtil.getQFilterFromFilterGridJsonStr(entityType,oldData).toString();
        }catch (Exception e){
            logger.error("核算人员规则添加解析sql条件错误"+e.getMessage());
        }
        if(!SWCStringUtils.equals(newFilterStr,oldFilterStr)){
            getModel().setValue("rulecontent",data);
        }
        // Only operations validate; the close path passes false, so no check runs and args is
        // never touched.
        if (isCheck) {
            try {
                if (relFilters == null || relFilters.size() == 0) {
                    throw new KDBizException(BosErrorCode.nullError, new Object[] {ResManager.loadKDString(
                            "有内容未按要求填写：“规则设置”内容配置至少一行完整的规则逻辑。", "CalPersonAddRuleEdit_15", "swc-hsas-formplugin")});
                }
                // Joins only the bracket strings of all rows in row order; for example, a row with
                // "(" and a later row with ")" give "()", while rows without brackets add nothing.
                StringBuilder brackets = new StringBuilder();
                for (SimpleFilterRow relFilter : relFilters) {
                    String leftBracket = relFilter.getLeftBracket();
                    String rightBracket = relFilter.getRightBracket();
                    if (SWCStringUtils.isNotEmpty(leftBracket)) {
                        brackets.append(leftBracket);
                    }
                    if (SWCStringUtils.isNotEmpty(rightBracket)) {
                        brackets.append(rightBracket);
                    }
                }
                String str = brackets.toString();
                boolean isMatch = isMatchBracket(str); // 判断括号是否匹配
                if (!isMatch) {
                    throw new KDBizException(BosErrorCode.nullError, new Object[] {ResManager.loadKDString("左括号与右括号不匹配，请重新设置！",
                                    "CalPersonAddRuleEdit_17", "swc-hsas-formplugin")});
                }
                // Parses the new JSON once more so that a conversion error of the platform's
                // business exception type cancels the operation. Failures in the earlier parse
                // were only logged.
                PermCommonUtil.getQFilterFromFilterGridJsonStr(entityType,data);
            } catch (KDBizException e) {
                // Cancelling stops save, submit, audit, confirm-change or preview; for preview,
                // this means the preview form does not open.
                args.setCancel(true);
                this.getView().showErrorNotification(e.getMessage());
            }
        }
    }
    /* 关闭窗口时，触发beforeClose */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Closing stores any grid change into the model without validation and with no operation
        // to cancel.
        setFilterContent(false,null);
    }
    /**
     * 校验 '(',')'是否正确匹配
     * 
     * @param str
     * @return
     */
    private boolean isMatchBracket(String str) {
        // Counts brackets with a stack; an empty string counts as matched. Example: "(()" leaves
        // one "(" on the stack and returns false, and ")(" finds an empty stack at the first ")"
        // and returns false.
        boolean isMatch = true;
        if (SWCStringUtils.isEmpty(str)) {
            return isMatch;
        }
        Stack<Character> match = new Stack<>();
        for (int i = 0; i < str.length(); i++) {
            char bracket = str.charAt(i);
            if (bracket == '(') { // 如果是左括号，入栈
                match.push('(');
            }
            if (bracket == ')') { // 如果是右括号，与栈顶比较
                // 1.栈不空，2.匹配
                if (match.isEmpty()) {
                    // Scanning continues after a mismatch, but the result can no longer become
                    // true.
                    isMatch = false;
                } else {
                    match.pop();
                }
            }
        }
        if (!match.isEmpty()) {
            isMatch = false;
        }
        return isMatch;
    }
}
