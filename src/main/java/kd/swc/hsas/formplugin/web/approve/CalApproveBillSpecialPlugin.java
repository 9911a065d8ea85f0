/*
 * A two-page wizard form that sets up advanced approval rules. Page one edits a filter condition
 * over the query entity hsas_approvespecialrulequery_t. Page two sets which view entries apply for
 * approvers and for agent approvers; each side has a tree built from the parent view's scheme
 * entries and an entry grid. Moving between pages is checked in beforeDoOperation and carried out
 * in afterDoOperation through the curpage field. Page two is built only on its first visit,
 * guarded by the "init" page-cache flag, and initAgentView stores the agent tree's node ids under
 * "agenodeids" for propertyChanged. Saving checks the settings, returns the filter JSON and both
 * entry collections to the parent view, then closes.
 */
package kd.swc.hsas.formplugin.web.approve;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.approve.ApproveSettingHelper;
import kd.swc.hsas.formplugin.web.dto.AgeSpecialDTO;
import kd.swc.hsas.formplugin.web.dto.AgeSpecialEntryDTO;
import kd.swc.hsas.formplugin.web.dto.ApvSpecialDTO;
import kd.swc.hsas.formplugin.web.dto.ApvSpecialEntryDTO;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 审批设置高级页面
 */
public class CalApproveBillSpecialPlugin extends AbstractFormPlugin implements TreeNodeClickListener{

    /**
     * Used only to log filter columns that initFilterCondition leaves out.
     */
    private static Log logger = LogFactory.getLog(CalApproveBillSpecialPlugin.class);
    /**
     * 审批人设置树形节点
     */
    private List<TreeNode> apvSchemeNodes = new ArrayList<>(10);
    /**
     * 待办代理人设置树形节点
     */
    private List<TreeNode> ageSchemeNodes = new ArrayList<>(10);
    /**
     * Radio field for the agent settings. "1" hides the agent panel and clears the agent entries.
     * "2" shows the panel, and saving then needs at least one agent entry.
     */
    private static final String KEY_RADIOGROUPFIELD = "radiogroupfield";
    private static final String FLEX_AGE = "ageflexpanelap";
    /**
     * Maps a page number to its tab key. Its size is the upper bound that toPage enforces, so a
     * new page needs an entry here and a case in setTab.
     */
    private static final Map<Integer,String> pageMap = new HashMap<>(16);
    static{
        pageMap.put(1,"firstpage");
        pageMap.put(2,"secondpage");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView apvTreeView = this.getView().getControl("apvtreeviewap");
        TreeView ageTreeView = this.getView().getControl("agetreeviewap");
        this.addClickListeners("btn_apv_add");
        this.addClickListeners("btn_apv_remove");
        this.addClickListeners("btn_age_add");
        this.addClickListeners("btn_age_remove");
        apvTreeView.addTreeNodeClickListener(this);
        ageTreeView.addTreeNodeClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Runs before data binding, so the filter columns exist and page one is shown before
        // afterBindData restores any passed-in condition.
        this.init();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The "condition" custom parameter holds a FilterCondition as JSON. When it is blank, the
        // grid keeps the empty condition set up by initFilterCondition.
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        //过滤条件标准
        String condition = (String) showParameter.getCustomParam("condition");
        if(StringUtils.isNotBlank(condition)){
            setDataFilter(condition);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        if(StringUtils.equals(KEY_RADIOGROUPFIELD, fieldKey)){
            // Only the first change in the change set is read, which assumes a single-row change
            // of the radio field.
            ChangeData[] changeData = e.getChangeSet();
            String newValue = (String)changeData[0].getNewValue();
            if ("1".equals(newValue)){
                this.getView().setVisible(Boolean.FALSE, new String[]{FLEX_AGE});
                // Unchecks every agent tree node by the ids that initAgentView cached. If page two
                // was never opened there is no cached value, so the list stays empty and nothing
                // is unchecked.
                List<String> nodeIdList = new ArrayList<>(10);
                String ageNodeIds = this.getView().getPageCache().get("agenodeids");
                if (ageNodeIds != null) {
                    nodeIdList.addAll((List<String>) SerializationUtils.fromJsonString(ageNodeIds, List.class));
                }
                TreeView ageTreeView = this.getView().getControl("agetreeviewap");
                ageTreeView.uncheckNodes(nodeIdList);
                // Removes all agent rows so that agent views are no longer kept once the "1"
                // option is chosen.
                this.getModel().deleteEntryData("agentspecialruleentity");
            }else{
                // Any value other than "1", including null, shows the agent panel.
                this.getView().setVisible(Boolean.TRUE, new String[]{FLEX_AGE});
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IFormView view = this.getView();
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        EntryGrid apvEntryGrid = view.getControl("approvespecialruleentity");
        EntryGrid ageEntryGrid = view.getControl("agentspecialruleentity");
        TreeView apvTreeView = this.getView().getControl("apvtreeviewap");
        TreeView ageTreeView = this.getView().getControl("agetreeviewap");
        DynamicObjectCollection apvEntryEntity = this.getModel().getEntryEntity("approvespecialruleentity");
        DynamicObjectCollection ageEntryEntity = this.getModel().getEntryEntity("agentspecialruleentity");
        // The move operations reorder rows through the helper and refresh only that grid. The
        // delete operations run here, before the rows are removed, so the selected indexes still
        // point at live rows in the collection.
        switch (key) {
            case "apvtotop":
                ApproveSettingHelper.moveEntryTop(view, apvEntryEntity, "approvespecialruleentity");
                this.getView().updateView("approvespecialruleentity");
                break;
            case "apvtodown":
                ApproveSettingHelper.moveEntryDown(view, apvEntryEntity, "approvespecialruleentity");
                this.getView().updateView("approvespecialruleentity");
                break;
            case "agetotop":
                ApproveSettingHelper.moveEntryTop(view, ageEntryEntity, "agentspecialruleentity");
                this.getView().updateView("agentspecialruleentity");
                break;
            case "agetodown":
                ApproveSettingHelper.moveEntryDown(view, ageEntryEntity, "agentspecialruleentity");
                this.getView().updateView("agentspecialruleentity");
                break;
            case "deletapveentry":
                int[] apvSelectRows = apvEntryGrid.getSelectRows();
                List<DynamicObject> apvSelectedEntryEntity = new ArrayList<>(10);
                // Row indexes from the grid selection are used directly as positions in the
                // model's entry collection. For example, selected rows {0, 2} pick the first and
                // third entries.
                for (int row : apvSelectRows) {
                    apvSelectedEntryEntity.add(apvEntryEntity.get(row));
                }
                // Passes the rows about to be deleted, together with the approver tree, to the
                // helper.
                ApproveSettingHelper.removeShowColumn(apvTreeView, apvSelectedEntryEntity, "approvespecialruleentity");
                break;
            case "deleteageentry":
                int[] ageSelectRows = ageEntryGrid.getSelectRows();
                List<DynamicObject> ageSelectedEntryEntity = new ArrayList<>(10);
                for (int row : ageSelectRows) {
                    ageSelectedEntryEntity.add(ageEntryEntity.get(row));
                }
                ApproveSettingHelper.removeShowColumn(ageTreeView, ageSelectedEntryEntity, "agentspecialruleentity");
                break;
            case "saveselect":
                this.getDataSelect();
                break;
            // On next page the filter must have at least one row; otherwise the operation is
            // cancelled and validateFilter has already shown the error.
            case "donothing_nextpage":
                FilterGrid filterGrid = this.getControl("filtergridap");
                FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
                //翻页前进行条件校验
                if(validateFilter(filterCondition))
                {
                    //取消后面的事件
                    args.setCancel(true);
                }
                break;
            default:break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Page changes happen only after the operation has gone through, so a cancelled next-page
        // operation is not handled here.
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        switch (key) {
            case "donothing_lastpage":
                toLastPage();
                break;
            case "donothing_nextpage":
                toNextPage();
                break;
            default:break;
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        TreeView apvTreeView = this.getView().getControl("apvtreeviewap");
        TreeView ageTreeView = this.getView().getControl("agetreeviewap");
        IFormView view = this.getView();
        switch (key) {
            case "btn_apv_add":
                // Adds entries from the approver tree's current state into the approver grid
                // through the helper.
                ApproveSettingHelper.addShowColumn(view,apvTreeView, "approvespecialruleentity");
                break;
            case "btn_age_add":
                ApproveSettingHelper.addShowColumn(view,ageTreeView, "agentspecialruleentity");
                break;
            default:
                break;
        }
    }


    private void init(){
        // Filter columns are built first, then page one is shown and curpage is set to 1.
        this.initFilterCondition();
        this.setTab(1);
    }

    /**
     * Builds the approver tree from the parent's scheme entries and loads approver rows from the
     * "approvespecialruleentity" custom parameter, a JSON ApvSpecialEntryDTO.
     */
    private void initApproveView(DynamicObjectCollection entryEntity){
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        TreeView apvTreeView = this.getView().getControl("apvtreeviewap");
        apvSchemeNodes = new ArrayList<>(10);
        ApproveSettingHelper.buildLeftTree(apvSchemeNodes, entryEntity, apvTreeView);
        String apv = (String) showParameter.getCustomParam("approvespecialruleentity");
        // With no parameter the setter keeps no fields and no rows, so the batch below creates
        // nothing.
        TableValueSetter apvSpecialSetter = new TableValueSetter(new String[0]);
        if(null != apv){
            ApvSpecialEntryDTO apvSpecialEntryDTO = (ApvSpecialEntryDTO) SerializationUtils.fromJsonString(apv, ApvSpecialEntryDTO.class);
            apvSpecialSetter = ApproveSettingHelper.createApvSpecialEntryTableSetter(apvSpecialSetter);
            // Each DTO becomes one row of (scheme name, scheme entry); for example, two DTOs give
            // two grid rows.
            for(ApvSpecialDTO apvSpecialDTO : apvSpecialEntryDTO.getApvSpecialDTOList()){
                apvSpecialSetter.addRow(new Object[]{apvSpecialDTO.getApvspecialschename(),apvSpecialDTO.getApvspecialschentry()});
            }
        }
        // The rows are created between beginInit and endInit, the model's initialisation mode, and
        // the grids are then refreshed.
        model.beginInit();
        model.batchCreateNewEntryRow("approvespecialruleentity", apvSpecialSetter);
        model.endInit();
        this.getView().updateView("approvespecialruleentity");
        this.getView().updateView("agentspecialruleentity");
        DynamicObjectCollection listApv = this.getModel().getEntryEntity("approvespecialruleentity");
        // Node id to node lookup for the helper's showColumn. If ids are duplicated, the first
        // node is kept instead of Collectors.toMap throwing.
        Map<String, TreeNode> apvTreeNodeMap = apvSchemeNodes.stream().collect(Collectors.toMap(TreeNode::getId, treeNode -> treeNode, (o1, o2) -> o1));
        ApproveSettingHelper.showColumn(apvTreeView, listApv, apvTreeNodeMap, "approvespecialruleentity");
    }

    /**
     * 初始化待办代理人的高级设置
     */
    private void initAgentView(DynamicObjectCollection entryEntity) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        TreeView ageTreeView = this.getView().getControl("agetreeviewap");
        ageSchemeNodes = new ArrayList<>(10);
        ApproveSettingHelper.buildLeftTree(ageSchemeNodes, entryEntity, ageTreeView);
        // The node ids are cached as a JSON list so that propertyChanged can uncheck them on a
        // later request.
        this.getView().getPageCache().put("agenodeids", SerializationUtils.toJsonString(ageSchemeNodes.stream().map(TreeNode::getId).collect(Collectors.toList())));
        Boolean isSame = (Boolean) showParameter.getCustomParam("issame");
        // Only an explicit FALSE selects "2" and shows the panel. Null or TRUE hides the panel and
        // leaves the radio value unchanged.
        if(Boolean.FALSE.equals(isSame)){
            //不相同
            this.getModel().setValue(KEY_RADIOGROUPFIELD, "2");
            this.getView().setVisible(Boolean.TRUE, new String[]{FLEX_AGE});
        }else{
            this.getView().setVisible(Boolean.FALSE, new String[]{FLEX_AGE});
        }

        String age = (String) showParameter.getCustomParam("agentspecialruleentity");
        TableValueSetter ageSpecialSetter = new TableValueSetter(new String[0]);
        // Runs after the issame check, so a parameter that parses to null or to an empty DTO list
        // overrides an earlier "2" with "1".
        if (null != age) {
            AgeSpecialEntryDTO ageSpecialEntryDTO = (AgeSpecialEntryDTO) SerializationUtils.fromJsonString(age, AgeSpecialEntryDTO.class);
            if(null == ageSpecialEntryDTO || CollectionUtils.isEmpty(ageSpecialEntryDTO.getAgeSpecialDTOList())){
                this.getModel().setValue(KEY_RADIOGROUPFIELD, "1");
                this.getView().setVisible(Boolean.FALSE, new String[]{FLEX_AGE});
            }else{
                ageSpecialSetter = ApproveSettingHelper.createAgeSpecialEntryTableSetter(ageSpecialSetter);
                for (AgeSpecialDTO ageSpecialDTO : ageSpecialEntryDTO.getAgeSpecialDTOList()) {
                    ageSpecialSetter.addRow(new Object[]{ageSpecialDTO.getAgespecialschename(),ageSpecialDTO.getAgespecialschentry()});
                }
            }
        }
        model.beginInit();
        model.batchCreateNewEntryRow("agentspecialruleentity", ageSpecialSetter);
        model.endInit();
        // The radio field is refreshed because it may have been set programmatically above.
        this.getView().updateView(KEY_RADIOGROUPFIELD);
        this.getView().updateView("agentspecialruleentity");
        DynamicObjectCollection listAge = this.getModel().getEntryEntity("agentspecialruleentity");
        // Same first-wins id map as on the approver side, used to match agent rows to tree nodes.
        Map<String, TreeNode> ageTreeNodeMap = ageSchemeNodes.stream().collect(Collectors.toMap(TreeNode::getId, treeNode -> treeNode, (o1, o2) -> o1));
        ApproveSettingHelper.showColumn(ageTreeView, listAge, ageTreeNodeMap, "agentspecialruleentity");
    }

    /**
     * 添加筛选条件
     */
    private void initFilterCondition(){
        FilterGrid filterGrid = this.getView().getControl("filtergridap");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition =  filterGridState.getFilterCondition();
        filterCondition.getFilterRow().clear();

        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        QueryEntityType queryEntityType = (QueryEntityType)EntityMetadataCache.getDataEntityType("hsas_approvespecialrulequery_t");
        List<Map<String,Object>> filterColumns = entityTypeUtil.getFilterColumns(queryEntityType);
        List<JoinEntity> childEntities = queryEntityType.getJoinEntitys();
        Map<String,String> fieldMap = new HashMap<>(16);
        // Maps each join entity alias to its display name. Only the aliases are used below, to
        // spot that entity's number and name fields.
        for(JoinEntity joinEntity:childEntities){
            fieldMap.put(joinEntity.getAlias(), joinEntity.getDisplayName());
        }
        List<QuerySelectField>  selectFields = queryEntityType.getSelectFields();
        List<String> fieldIds = new ArrayList<>(selectFields.size());
        for(QuerySelectField querySelectField :selectFields){
            fieldIds.add(querySelectField.getAlias());
        }

        String fieldLang;
        List<Map<String,Object>> filterList = new ArrayList<>(10);
        // A column is kept only when the helper's map has a caption for its fieldName and the name
        // is one of the query's select-field aliases.
        for(Map<String,Object> map :filterColumns){
            String fieldName = (String) map.get("fieldName");
            fieldLang = (String) ApproveSettingHelper.getMap().get(fieldName);
            if(null != fieldLang && fieldIds.contains(fieldName)){
                boolean filterTag = false;
                for(Map.Entry<String, String> entry : fieldMap.entrySet()){
                    // Fields of the form alias.number or alias.name of any join entity are
                    // excluded. For example, with a join alias "org", both "org.number" and
                    // "org.name" are dropped.
                    if(fieldName.equals(entry.getKey()+".number") || fieldName.equals(entry.getKey()+".name")){
                        filterTag = true;
                    }
                    // Writes the caption onto the column map inside the join loop, so the caption
                    // is set only when the query has at least one join entity.
                    map.put("fieldCaption",fieldLang);
                }
                if(!filterTag){
                    filterList.add(map);
                } else {
                    logger.info(String.format(ResManager.loadKDString("排除过滤字段:%s", "CalApproveBillTplEdit_25", "swc-hsas-formplugin",
                            new Object[0]), map.get("fieldCaption")));
                }
            }
        }
        // The entity number is set along with the columns so the grid resolves fields against the
        // same query entity.
        filterGrid.setFilterColumns(filterList);
        filterGrid.setEntityNumber("hsas_approvespecialrulequery_t");
        filterGrid.SetValue(filterCondition);
        this.getView().updateView("filtergridap");
    }

    /**
     * 保存时校验设置，并将过滤条件和视图设置返回到上一页面
     */
    private void getDataSelect(){
        Map<String, Object> data = new HashMap<>();
        FilterGrid filterGrid = this.getControl("filtergridap");
        FilterCondition filterCondition =  filterGrid.getFilterGridState().getFilterCondition();
        if(validateFilter(filterCondition)){return;}
        // The condition is sent as JSON under "datafilter", the same form afterBindData reads back
        // from the "condition" parameter.
        String filterJson = SerializationUtils.toJsonString(filterCondition);
        data.put("datafilter",filterJson);

        DynamicObjectCollection  apvEntryEntity = this.getModel().getEntryEntity("approvespecialruleentity");
        if (apvEntryEntity.isEmpty()) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请选择审批人审批需要显示的视图。", "CalApproveBillTplTips_26", "swc-hsas-formplugin",
                            new Object[0]));
            return;
        }
        DynamicObjectCollection ageEntryEntity = this.getModel().getEntryEntity("agentspecialruleentity");
        String groupChoose = this.getModel().getDataEntity().getString(KEY_RADIOGROUPFIELD);
        if(StringUtils.equals(groupChoose, "2") && ageEntryEntity.isEmpty()){
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请选择代办人审批时需要显示的视图。", "CalApproveBillTplTips_27", "swc-hsas-formplugin",
                            new Object[0]));
            return;
        }

        // Both collections are returned whatever the radio choice. Under "1" the agent collection
        // has been cleared by propertyChanged if the user switched to it on this page.
        data.put("approvespecialruleentity", apvEntryEntity);
        data.put("agentspecialruleentity", ageEntryEntity);
        this.getView().returnDataToParent(data);
        this.getView().close();
    }

    /**
     * 效验数据过滤条件
     * @param filterCondition 过滤条件
     *
     */
    private boolean validateFilter(FilterCondition filterCondition){
        List<SimpleFilterRow>  filterList  = filterCondition.getFilterRow();
        if(filterList == null || filterList.isEmpty()){
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请先进行条件设置。", "CalApproveBillTplTips_25", "swc-hsas-formplugin",
                            new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 设置过滤条件到到过滤控件内
     *
     * @param dataFilter 过滤条件
     */
    private void setDataFilter(String dataFilter){
        // Deserialises the JSON into a FilterCondition.
        FilterCondition filterCondition =  (FilterCondition) SerializationUtils.fromJsonString(dataFilter, FilterCondition.class);
        FilterGrid filterGrid = this.getControl("filtergridap");
        filterGrid.SetValue(filterCondition);
        // The grid state is set as well as the value, because getDataSelect and the next-page
        // check read the condition from getFilterGridState.
        filterGrid.getFilterGridState().setState(filterCondition);
        this.getView().updateView("filtergridap");
    }

    /**
     * 上一页
     */
    private void toLastPage() {
        // curpage is kept by showPageOne and showPageTwo, so it reflects the page last shown.
        int curPage = this.getModel().getDataEntity().getInt("curpage");
        toPage(curPage - 1);
    }

    /**
     * 下一页
     */
    private void toNextPage() {
        // From page 2 this asks for page 3, which toPage ignores.
        int curPage = this.getModel().getDataEntity().getInt("curpage");
        toPage(curPage + 1);
    }

    /**
     * 设置指定 Tab 页签可见并激活
     *
     * @param page 页号
     */
    private void toPage(int page) {
        // Valid pages run from 1 to pageMap.size(), which is 2. For example, last page from page 1
        // gives 0 and nothing changes.
        int minPage = 1;
        int maxPage = pageMap.size();
        if (page > maxPage || page < minPage) {
            return;
        }
        this.setTab(page);
    }

    /**
     * 设置 Tab
     *
     * @param toPage 目标页签
     */
    private void setTab(int toPage) {
        // Sets visibility and curpage for the target page, then activates its tab. An unknown page
        // number gives a null tab key, so no tab is activated.
        switch (toPage) {
            case 1:
                showPageOne();
                break;
            case 2:
                showPageTwo();
                break;
            default:break;
        }
        String tabKey = pageMap.get(toPage);
        Tab tab = this.getControl("tabap");
        if (SWCStringUtils.isNotEmpty(tabKey)) {
            tab.activeTab(tabKey);
        }
    }


    /**
     * 选择数据范围
     */
    private void showPageOne() {
        // Page one shows only the filter area and the next button; curpage becomes 1.
        this.getView().setVisible(true, new String[] { "pageone", "nextpage" });
        this.getView().setVisible(false, new String[] { "pagetwo", "lastpage", "btnok" });
        this.getModel().setValue("curpage", 1);
    }

    /**
     * 审批人待办代理人设置
     */
    private void showPageTwo() {
        this.getView().setVisible(false, new String[] { "pageone", "nextpage" });
        this.getView().setVisible(true, new String[] { "pagetwo", "lastpage", "btnok" });
        // Page two is initialised once. Without the "init" flag, returning from page one would
        // rebuild both trees and add the parameter rows again.
        String init = this.getView().getPageCache().get("init");
        if(!StringUtils.equals(init, "true")){
            // Needs a parent view that has a "schemeentryentity" entry; both trees are built from
            // those scheme entries.
            DynamicObjectCollection schemeEntryEntity = this.getView().getParentView().getModel().getEntryEntity("schemeentryentity");
            initApproveView(schemeEntryEntity);
            initAgentView(schemeEntryEntity);
            this.getView().getPageCache().put("init", "true");
        }
        // curpage is set after any initialisation, so toLastPage reads 2 and goes back to page
        // one.
        this.getModel().setValue("curpage", 2);
    }

}
