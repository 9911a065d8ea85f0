/*
 * Edit-page plugin for a salary calculation approval bill, covering header, summary panel,
 * expandable overview and the list of calculation records the bill carries. On load it folds the
 * overview, builds it from the bill's approval template and opens a child summary form in the
 * "flexpanelap" container. The user's first save or submit is intercepted: the calculation record
 * ids cached on the page are checked by state, the "calentryentity" rows are rebuilt, the outcome
 * goes into an app cache keyed by page id, and a second "save" is issued with a confirm flag so
 * the check is skipped on re-entry. The overview figures come from one query on hsas_caltable and
 * its entries, pivoted into one column per salary item and then aggregated. The field lists and
 * maps that setOverViewType fills are instance state read later by buildDataSet. pageRelease
 * clears every cache key the page uses.
 */
package kd.swc.hsas.formplugin.web.approve;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.QRCode;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.swc.hsas.business.approve.ApproveSettingHelper;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsas.common.enums.CalStateEnum;
import kd.swc.hsas.formplugin.web.control.HSASEntryGrid;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;

import org.apache.commons.collections.MapUtils;

/**
 * 薪资核算审批单审批单单据插件。
 *
 */
public class CalApproveBillEdit extends AbstractBillPlugIn {
    protected static final Log logger = LogFactory.getLog(CalApproveBillEdit.class);

    /**
     * entity标识
     */
    protected static final String KEY_ENTRYENTITY = "entryentity";

    /**
     * 薪资数据详情新视图
     */
    protected HSASEntryGrid entryGrid = new HSASEntryGrid();

    /**
     * Field keys whose overview type is boolean; setItems also puts them in textItems, so they are
     * pivoted like text first and then turned into localized yes/no in formatDataSet.
     */
    private List<String> booleanItems = new ArrayList<>(10);

    /**
     * Salary item keys such as "item_2002" that are pivoted from hsas_caltableentry.textvalue,
     * each with a 0/1 flag column marking its own entry rows.
     */
    private List<String> textItems = new ArrayList<>(10);

    /**
     * Salary item keys pivoted from hsas_caltableentry.datevalue with max over a CASE expression.
     */
    private List<String> dateItems = new ArrayList<>(10);

    /**
     * Salary item keys of type integer or decimal, both pivoted from hsas_caltableentry.numvalue.
     */
    private List<String> numItems = new ArrayList<>(10);

    /**
     * Salary item keys of type amount, pivoted from hsas_caltableentry.calamountvalue.
     */
    private Set<String> calamountItems = new HashSet<>(16);

    // 必查字段
    private static final List<String> MUST_COLUMNS = Lists.newArrayList("id",
            "hsas_caltableentry.salaryitem",
            "hsas_caltableentry.textvalue", "hsas_caltableentry.datevalue",
            "hsas_caltableentry.numvalue", "hsas_caltableentry.calamountvalue");

    //查询字段
    private Set<String> selectCols = new HashSet<>(16);

    //概览字段
    private Map<String, String> overViewTypeMap = new HashMap<>(16);

    //字段显示
    private Map<String, String> selectFieldMap = new HashMap<>(16);

    // 展开/收起标签
    private static final String SHOWOVERVIEW = "showoverview";

    // 判断是否为展开状态
    private static final String SHOWMORE = "showMore";

    /**
     * The overview is first put in its folded state (label "展开", showOneLine=true in the page
     * cache) so loadOverView renders with that flag already set. The summary form is not opened
     * when loadOverView returns false, which happens when the bill has no template.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        //概览区获取固定的显示数目
        showUnfoldFlex();
        if (!loadOverView()) {
            return;
        }
        //排除概览区影响，单独给出summary-概要区表单
        loadSummary();
    }


    /**
     * 操作前：校验核算明细并调用保存，刷新概览
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        // The key of the running operation is cached so other code on the page can read whether a
        // save or a submit is in progress.
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        //缓存保存或者提交操作
        pageCache.put("operakey", opKey);
        // 处理未点确认直接提交、保存的操作
        boolean idConfirm = Boolean.parseBoolean(formOperate.getOption().getVariableValue("confirm", String.valueOf(false)));
        if (!idConfirm && ("save".equals(opKey) || "submit".equals(opKey))) {
            // Keys are calculation record ids held as strings. A null map means nothing was cached
            // and the code carries on, while an empty map means every row was removed, which
            // blocks the operation.
            Map<String, Integer> map = pageCache.get("entryCalTableIds", Map.class);
            if (map != null && map.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("薪资明细不能为空", "CalApproveBillEdit_1",
                        "swc-hsas-formplugin", new Object[0]));

                args.setCancel(true);
                return;
            }
            // The user's save is cancelled because invokeSaveOperation issues its own save with
            // the confirm flag. A submit is not cancelled here, so it goes ahead after that save.
            if ("save".equals(opKey)) {
                args.setCancel(true);
            }

            // A null map gives an empty list here, so the operation is cancelled below.
            List<Long> successList = initEntryEntity(map);

            // When no record passes the state check, the failure list that getMatchCalTableInfo
            // cached is still shown and the summary is refreshed, because the entry rows were left
            // untouched.
            if (CollectionUtils.isEmpty(successList)) {
                this.getView().showTipNotification(ResManager.loadKDString("薪资明细不能为空", "CalApproveBillEdit_1",
                        "swc-hsas-formplugin", new Object[0]));
                args.setCancel(true);
                // 判断是否需要提示信息
                this.checkIsNeedShowConfirm();
                this.updateSummary();
                loadSummary();
                return;
            }
            // Deleted ids are copied into the page-id app cache before the save is issued, so they
            // are already there when the save runs.
            updateDeleteCalTableCache(pageCache);
            // 调用保存
            invokeSaveOperation(opKey);
        }
        //重新获取配置
        if ("refreshoverview".equals(opKey)) {
            loadOverView();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The expand/collapse label is the only control this plugin registers for clicks.
        Label showOverView = this.getControl(SHOWOVERVIEW);
        showOverView.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            // 展开/收起
            case SHOWOVERVIEW:
                // The value is "true" while the overview is expanded. On the first click the cache
                // is empty, so the else branch expands it and stores "true"; the next click stores
                // "false" and folds it again.
                String showMore = this.getView().getPageCache().get(SHOWMORE);
                if ("true".equals(showMore)) {
                    this.getView().getPageCache().put(SHOWMORE, "false");
                    // 展开
                    showUnfold();
                } else {
                    this.getView().getPageCache().put(SHOWMORE, "true");
                    // 收起
                    showFold();
                }
                break;
            default:
                break;
        }
    }


    /**
     * 调用保存操作
     */
    protected void invokeSaveOperation(String opKey) {
        // pageId ties the save to this page's app-cache entries. confirm=true makes
        // beforeDoOperation skip the check on re-entry. operatype carries the user's original key,
        // which checkIsNeedUpdateSummary uses to decide whether the save message is shown.
        OperateOption option = OperateOption.create();
        option.setVariableValue("pageId", getView().getPageId());
        option.setVariableValue("confirm", "true");
        option.setVariableValue("source", "FormBill");
        option.setVariableValue("operatype", opKey);
        getView().invokeOperation("save", option);
    }

    /**
     * 更新被删除的核算结果记录
     *
     * @param pageCache
     */
    protected void updateDeleteCalTableCache(SWCPageCache pageCache) {
        // The app cache is keyed by the page id, so two open bills never share these entries.
        IAppCache appCache = AppCache.get(this.getView().getPageId());
        @SuppressWarnings("unchecked")
        Map<String, Integer> deleteCalTableIdMap = pageCache.get("deleteCalTableIds", Map.class);
        // When the page cache has no deletion map, nothing is written and any earlier app-cache
        // value stays. An empty map writes an empty list, and a non-empty map writes its key set
        // of ids.
        if (deleteCalTableIdMap != null) {
            if (deleteCalTableIdMap.isEmpty()) {
                appCache.put("deleteCalTableIds", new ArrayList<String>());
            } else {
                appCache.put("deleteCalTableIds", deleteCalTableIdMap.keySet());
            }
        }
    }

    protected List<Long> initEntryEntity(Map<String, Integer> map) {
        // A null or empty map returns an empty list without touching the entry rows or the cached
        // results.
        if (CollectionUtils.isEmpty(map)) {
            return new ArrayList<>();
        }
        // The ids that pass the state check become the new entry rows, in the order the query
        // returned them.
        List<Long> successList = this.getMatchCalTableInfo(map);
        //处理核算明细
        initApproveBillEntryInfo(successList);
        return successList;
    }

    /**
     * 校验核算记录状态，并缓存成功及失败信息
     *
     * @param map
     * @return
     */
    protected List<Long> getMatchCalTableInfo(Map<String, Integer> map) {
        //校验被选择的核算记录状态
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        // Person number and name are read only to build the message for a rejected record.
        String selectCalFields = "id,calstate,person.empnumber,person.name";
        // Ids with no matching record return nothing, so they are counted in neither list, and the
        // total below can exceed the sum. For example, 5 ids with 3 passing, 1 rejected and 1
        // missing gives the counts 5, 3 and 1.
        DynamicObject[] calTableList = calTableHelper.query(selectCalFields, new QFilter[]{new QFilter("id", "in", map.keySet())});
        List<Long> successList = new ArrayList<>(10);
        List<String> failMessage = new ArrayList<>(10);
        List<String> saveFailList = new ArrayList<>(10);
        StringBuilder sb = new StringBuilder();
        for (DynamicObject calTableDy : calTableList) {
            int calstate = calTableDy.getInt("calstate");
            Long id = calTableDy.getLong("id");
            // Only records in the AUDIT, APPROVALED_NOT_PASS or WAIT_APPROVALED state may stay on
            // the bill. Every other state is reported and dropped.
            if (calstate != CalStateEnum.AUDIT.getCode() && calstate != CalStateEnum.APPROVALED_NOT_PASS.getCode()
                    && calstate != CalStateEnum.WAIT_APPROVALED.getCode()) {
                String personNumber = calTableDy.getString("person.empnumber");
                String personName = calTableDy.getString("person.name");
                // One builder is reused across the loop, so it is reset before each message.
                sb.setLength(0);
                sb.append(personName).append('(').append(personNumber).append(')').append(
                                ResManager.loadKDString("的核算记录已被删除。", "CalApproveBillEdit_2",
                                        "swc-hsas-formplugin", new Object[0]));
                failMessage.add(sb.toString());
                saveFailList.add(String.valueOf(id));
            } else {
                successList.add(id);
            }
        }
        // The three %d placeholders take, in order, the number of cached ids, the records kept and
        // the records rejected.
        String message = ResManager.loadKDString("共%d条核算记录，%d条保存成功，%d条核算状态不为审批不通过或已审核，无法添加，已为您自动剔除",
                "CalApproveBillEdit_3", "swc-hsas-formplugin", new Object[0]);
        String title = String.format(message, map.size(), successList.size(), failMessage.size());
        // All four results go to the page-id app cache. checkIsNeedShowConfirm reads failMessage
        // and saveFailTitle from it, and they stay there until pageRelease.
        IAppCache appCache = AppCache.get(this.getView().getPageId());
        appCache.put("entryCalTableIds", successList);
        appCache.put("failMessage", failMessage);
        appCache.put("saveFailTitle", title);
        appCache.put("saveFailList", saveFailList);
        return successList;
    }

    /**
     * 初始化薪资核算单明细
     *
     * @param successList
     */
    protected void initApproveBillEntryInfo(List<Long> successList) {
        // 当前列表中的id
        if (CollectionUtils.isEmpty(successList)) {
            return;
        }

        // The cast is needed for deleteEntryData, beginInit and batchCreateNewEntryRow, which
        // write many rows without firing a change event for each value.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Existing rows are cleared first, so the entry ends up holding exactly the ids in
        // successList.
        model.deleteEntryData("calentryentity");
        model.beginInit();

        TableValueSetter vs = new TableValueSetter();
        vs.addField("seq");
        vs.addField("caltableid");
        int entryRowCount = 0;
        // seq is numbered from 1 in list order; three ids give rows with seq 1, 2 and 3.
        for (Long idLong : successList) {
            entryRowCount++;
            vs.addRow(new Object[]{entryRowCount, idLong});
        }

        //汇总人次及薪资档案数量
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        QFilter filter = new QFilter("id", "in", successList);
        DynamicObject[] queryResults = helper.query("id,person.id,salaryfile.id", new QFilter[]{filter});
        Set<Long> personIdSet = new HashSet<>(16);
        Set<Long> salaryFileIdSet = new HashSet<>(16);

        // The sets count distinct values. Two records for the same person under different salary
        // files give totalpersonnum 1 and totalsalaryfilenum 2.
        for (DynamicObject calTableDy : queryResults) {
            long personId = calTableDy.getLong("person.id");
            long salaryFileId = calTableDy.getLong("salaryfile.id");
            personIdSet.add(personId);
            salaryFileIdSet.add(salaryFileId);
        }

        DynamicObject calApproveBillDy = this.getModel().getDataEntity();
        calApproveBillDy.set("totalpersonnum", personIdSet.size());
        calApproveBillDy.set("totalsalaryfilenum", salaryFileIdSet.size());
        // Rows are created and endInit is called only after the header counts are set, so the
        // header totals and the rows are written in the same init block.
        model.batchCreateNewEntryRow("calentryentity", vs);
        model.endInit();
    }


    @Override
    public void afterBindData(EventObject e) {
        // After every data bind the summary fields are refilled from the header values.
        super.afterBindData(e);
        this.updateSummary();
    }


    /**
     * 加载概要区
     */
    protected void loadSummary() {
        // The detail form is opened inside the "flexpanelap" container on this page instead of in
        // a separate window.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("flexpanelap");
        formShowParameter.setFormId("hsas_calapprovebilldetail");
        getView().showForm(formShowParameter);
        // Opening the child form must not leave the bill marked as changed, so the flag is cleared
        // afterwards.
        getView().getModel().setDataChanged(false);
    }

    /**
     * 操作后：根据操作结果刷新界面
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // When there is no result, nothing is refreshed and the operation key is not cached.
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        if (operationResult == null) {
            return;
        }
        HSASCalApproveBillHelper helper = new HSASCalApproveBillHelper();
        String operateKey = args.getOperateKey();
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // Overwrites the key that beforeDoOperation cached with the key of the operation that just
        // finished.
        pageCache.put("operakey", operateKey);
        switch (operateKey) {
            case "modify":
                this.checkIsNeedHideInfo(operationResult);
                break;
            case "submit":
                this.showSubmitBillResult(operationResult, helper);
                break;
            case "unsubmit":
                this.showUnsubmitResult(operationResult, helper);
                break;
            // For save, the summary fields are refreshed on success, and any rejected records from
            // the state check are listed in a dialog.
            case "save":
                this.checkIsNeedUpdateSummary(args, operationResult);
                // 判断是否需要提示信息
                this.checkIsNeedShowConfirm();
                break;
            default:
                break;
        }

        // After any successful operation other than close, the child summary form is opened again
        // so it shows the saved state.
        if (!"close".equals(operateKey) && args.getOperationResult().isSuccess()) {
            // 加载明细区

            loadSummary();
        }
    }

    /**
     * 读取概览区自定义视图
     */
    protected boolean loadOverView() {
        // Bills without an approval template cannot show an overview. The modify and submit
        // buttons are hidden and false stops afterLoadData from opening the summary form.
        DynamicObject apvSchemeDy = this.getModel().getDataEntity().getDynamicObject("approvebilltplv");
        if (null == apvSchemeDy) {
            this.getView().showErrorNotification(ResManager.loadKDString("审批单模板功能上线，导致历史数据不可用，请选择审批单模板生成新的审批单。",
                    "CalApproveBillEdit_5", "swc-hsas-formplugin", new Object[0]));
            this.getView().setVisible(false, "bar_modify");
            this.getView().setVisible(false, "bar_submit");
            return false;
        }
        DynamicObjectCollection overViewDyCollection = apvSchemeDy.getDynamicObjectCollection("overviewentryentity");
        boolean haveEnable = false;
        // The overview panel is shown only if at least one template row is enabled.
        for (DynamicObject overViewDy : overViewDyCollection) {
            if (overViewDy.getBoolean("isenable")) {
                haveEnable = true;
            }
        }
        if (!haveEnable) {
            this.getView().setVisible(false, "overallview");
        } else {
            this.getView().setVisible(true, "overallview");
            setOverViewType(overViewDyCollection);
            //此处取核算明细
            DataSet dataSet = buildDataSet();
            ApproveSettingHelper.setOverViewText(this.getView(), overViewDyCollection, dataSet, this.selectFieldMap);
            dataSet.close();
            this.getView().updateView("flexpanelap_text");
        }
        return true;
    }

    /**
     * 控制点击收起/展开控制图标是否显示
     */
    private void showUnfold() {
        // Folds the panel and then rebuilds the overview with showOneLine set to "true".
        this.showUnfoldFlex();
        // 界面需要重新加载
        this.loadOverView();
    }

    /**
     * 收起后仅显示部分内容
     */
    public void showUnfoldFlex() {
        this.getView().setVisible(false, "showup");
        this.getView().setVisible(true, "showdown");
        Label overViewLabel = this.getView().getControl(SHOWOVERVIEW);
        overViewLabel.setText(ResManager.loadKDString("展开", "CalApproveSelectViewPlugin_6",
                "swc-hsas-formplugin", new Object[0]));
        this.getView().getPageCache().put("showOneLine", "true");
    }

    /**
     * 展开后
     */
    private void showFold() {
        // The opposite of showUnfoldFlex: the "showup" icon is visible, the label reads "收起" and
        // showOneLine is "false" before the rebuild.
        this.getView().setVisible(true, "showup");
        this.getView().setVisible(false, "showdown");
        Label overViewLabel = this.getView().getControl(SHOWOVERVIEW);
        overViewLabel.setText(ResManager.loadKDString("收起", "CalApproveSelectViewPlugin_7",
                "swc-hsas-formplugin", new Object[0]));
        this.getView().getPageCache().put("showOneLine", "false");
        // 界面需要重新加载
        this.loadOverView();
    }

    /**
     * 设置概览字段及类型
     *
     * @param overViewDyCollection
     */
    private void setOverViewType(DynamicObjectCollection overViewDyCollection) {
        // The calculation rule version of the bill's task supplies the salary item ids for total
        // pay and net pay that template rows 3 and 4 display.
        String calRuleVid = this.getModel().getDataEntity().getDynamicObject("caltask").getString("calrulev.id");
        SWCDataServiceHelper calRuleHelper = new SWCDataServiceHelper("hsas_calrulehis");
        QFilter calRuleFilter = new QFilter("id", "=", calRuleVid);
        DynamicObject calRuleDy = calRuleHelper.queryOne("totalsalary, netsalary", new QFilter[]{calRuleFilter});
        // i counts every template row, disabled ones included, so a standard row is recognised by
        // its position in the collection and not by its position among enabled rows.
        int i = 0;
        for (DynamicObject overViewDy : overViewDyCollection) {
            // i为行序号，用于区分各标准字段（第3行为应发合计，第4行为实发合计）
            i++;
            // 如果是非启用字段就不处理
            if (!overViewDy.getBoolean("isenable")) {
                continue;
            }
            String type = overViewDy.getString("fieldtype");
            // A datasource of "2" marks a row whose field is chosen in the template. Any other
            // value means a standard row recognised by i.
            if (StringUtils.equals("2", overViewDy.getString("datasource"))) {
                String selectField = overViewDy.getString("selectfield");
                if (StringUtils.isBlank(selectField)) {
                    continue;
                }
                // A field key with the "other_" prefix is a plain column of the record. The prefix
                // is stripped and the column is added to selectCols, where groupDataSet counts it.
                if (selectField.contains("other_")) {
                    String otherSelectField = overViewDy.getString("selectfield").replace("other_", "");
                    this.selectCols.add(otherSelectField);
                    selectFieldMap.put(overViewDy.getString("displayname"), otherSelectField);
                } else {
                    // A salary item field gets a pivot column from setItems, and its template
                    // valuetype decides how groupDataSet aggregates it.
                    setItems(selectField, type);
                    this.overViewTypeMap.put(overViewDy.getString("selectfield"), overViewDy.getString("valuetype"));
                    // selectFieldMap is keyed by display name, so a later row with the same
                    // display name replaces the earlier mapping.
                    selectFieldMap.put(overViewDy.getString("displayname"), selectField);
                }
            } else {
                switch (i) {
                    case 1:
                        this.selectCols.add("personv.empnumber");
                        selectFieldMap.put(overViewDy.getString("displayname"), "personv.empnumber");
                        break;
                    case 2:
                        this.selectCols.add("salaryfilev.number");
                        selectFieldMap.put(overViewDy.getString("displayname"), "salaryfilev.number");
                        break;
                    case 3:
                        // For a total-pay item with id 1001, the pivot column is "item_1001" and
                        // overViewTypeMap gets "sys_item_1001". groupDataSet then aggregates
                        // item_1001 under the alias sys_item_1001. When the id is null, the key
                        // becomes "item_null" and gets a display mapping but no pivot column.
                        String totalSalarySelectField = "item_" + calRuleDy.getString("totalsalary.id");
                        if (null != calRuleDy.getString("totalsalary.id")) {
                            setItems(totalSalarySelectField, type);
                            this.overViewTypeMap.put("sys_" + totalSalarySelectField, overViewDy.getString("valuetype"));
                        }
                        selectFieldMap.put(overViewDy.getString("displayname"), totalSalarySelectField);
                        break;
                    case 4:
                        // Handled the same way as row 3, using the net pay item of the rule.
                        String netSalarySelectField = "item_" + calRuleDy.getString("netsalary.id");
                        if (null != calRuleDy.getString("netsalary.id")) {
                            setItems(netSalarySelectField, type);
                            this.overViewTypeMap.put("sys_" + netSalarySelectField, overViewDy.getString("valuetype"));
                        }
                        selectFieldMap.put(overViewDy.getString("displayname"), netSalarySelectField);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 根据类型放置字段到对应的列表中
     *
     * @param selectField
     * @param type
     */
    private void setItems(String selectField, String type) {
        // A type not listed below is ignored, so that field gets no pivot column.
        switch (type) {
            case "text":
                this.textItems.add(selectField);
                break;
            case "boolean":
                this.booleanItems.add(selectField);
                this.textItems.add(selectField);
                break;
            case "date":
                this.dateItems.add(selectField);
                break;
            case "integer":
                this.numItems.add(selectField);
                break;
            case "decimal":
                this.numItems.add(selectField);
                break;
            case "amount":
                this.calamountItems.add(selectField);
                break;
            default:
                break;
        }
    }


    /**
     * 获取DataSet对象
     *
     * @return
     */
    private DataSet buildDataSet() {
        // The raw query gives one row per calculation record with its salary items as columns. The
        // grouping step reduces that to the aggregate values the overview labels display.
        DataSet rawDataSet = queryRawTableSet();
        return groupDataSet(rawDataSet);
    }

    /**
     * SQL查询原始数据
     *
     * @return
     */
    private DataSet queryRawTableSet() {
        List<QFilter> qFilters = buildQueryFilter();
        Set<String> selectColumns = new HashSet<>(16);
        // The columns are copied so that the added required columns do not leak into selectCols,
        // which groupDataSet counts one by one.
        selectColumns.addAll(this.selectCols);
        String select = this.addMustColumns(selectColumns);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "hsas_caltable", select,
                qFilters.toArray(new QFilter[0]), "");
        // formatDataSet receives the copy, which now includes the required columns, and uses it to
        // choose the grouping columns.
        dataSet = formatDataSet(dataSet, selectColumns);
        return dataSet;
    }

    /**
     * 获取附加的必查字段
     *
     * @param selectColumns
     * @return
     */
    private String addMustColumns(Set<String> selectColumns) {
        // Fields already present are skipped, and the set is then written out through its toString
        // with the brackets removed. For example, {"personv.empnumber"} plus the required columns
        // becomes "personv.empnumber, id, hsas_caltableentry.salaryitem, …", in hash-set order.
        MUST_COLUMNS.stream().filter(field -> !selectColumns.contains(field)).forEach(field -> selectColumns.add(field));
        return selectColumns.toString().replace("[", "").replace("]", "");
    }

    /**
     * 对DataSet对象进行分组
     *
     * @param rawDataSet
     * @return
     */
    private DataSet groupDataSet(DataSet rawDataSet) {
        // groupBy is called with no key columns, and each added aggregate is computed over all
        // record rows.
        GroupbyDataSet groupData = rawDataSet.groupBy();
        for (String col : this.selectCols) {
            groupData.count(col);
        }
        for (Map.Entry<String, String> entry : this.overViewTypeMap.entrySet()) {
            // Valuetype "3" averages, "2" sums and any other value counts. A "sys_" key aggregates
            // the column without its prefix and names the result with the prefixed key, so
            // {"sys_item_1001":"2"} gives sum(item_1001) as sys_item_1001.
            if (StringUtils.equals("3", entry.getValue())) {
                groupData.avg(entry.getKey().replace("sys_", ""), entry.getKey());
            } else if (StringUtils.equals("2", entry.getValue())) {
                if (entry.getKey().contains("sys_")) {
                    groupData.sum(entry.getKey().replace("sys_", ""), entry.getKey());
                } else {
                    groupData.sum(entry.getKey());
                }
            } else if (entry.getKey().contains("sys_")) {
                groupData.count(entry.getKey().replace("sys_", ""), entry.getKey());
            } else {
                groupData.count(entry.getKey());
            }
        }
        return groupData.finish();
    }

    /**
     * 构建查询过滤条件
     *
     * @return
     */
    private List<QFilter> buildQueryFilter() {
        List<QFilter> filters = new ArrayList<>(10);
        List<Long> calTableIds = new ArrayList<>(10);
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        Map<String, Integer> map = pageCache.get("entryCalTableIds", Map.class);
        Map<String, Integer> deleteMap = pageCache.get("deleteCalTableIds", Map.class);
        // Ids cached on the page take priority over the saved entry rows while the page holds any
        // selection or deletion. If only deletions are cached and the selection map is empty, the
        // filter is built from an empty id list.
        if (MapUtils.isNotEmpty(map) || MapUtils.isNotEmpty(deleteMap)) {
            if (MapUtils.isNotEmpty(map)) {
                map.keySet().forEach(key -> calTableIds.add(Long.valueOf(key)));
            }
        } else {
            // With nothing cached, the overview uses the caltableid of each saved entry row.
            DynamicObjectCollection calEntryEntity = this.getModel().getEntryEntity("calentryentity");
            calEntryEntity.forEach(calDy -> calTableIds.add(calDy.getLong("caltableid")));
        }
        QFilter calFilter = new QFilter("id", "in", calTableIds);
        filters.add(calFilter);
        return filters;
    }

    /**
     * 根据字段类型，构造对应的SQL-CASE-WHEN语句
     *
     * @param dataSet
     * @param selectColumns
     * @return
     */
    private DataSet formatDataSet(DataSet dataSet, Set<String> selectColumns) {
        StringBuilder addItemColumns = new StringBuilder();
        // The existing columns are kept, and each text item gets a 0/1 flag column. For
        // "item_2002" that column is "case when hsas_caltableentry.salaryitem = 2002 then 1 else 0
        // end item_2002".
        addItemColumns.append(dataSet.getRowMeta().toString().replace("RowMeta[", "").replace("]", ""));
        textItems.forEach(item -> addItemColumns.append(", case when hsas_caltableentry.salaryitem = ")
                .append(item.replace("item_", "")).append(" then 1 else 0 end ")
                .append(item));
        dataSet = dataSet.select(addItemColumns.toString());

        // The grouping keys are every selected column except the five entry value columns. Because
        // "id" is always among them, each calculation record collapses to one row.
        List<String> notSalaryColumns = selectColumns.stream().filter(item -> !item.equals("hsas_caltableentry.salaryitem"))
                .filter(item -> !item.equals("hsas_caltableentry.calamountvalue"))
                .filter(item -> !item.equals("hsas_caltableentry.datevalue"))
                .filter(item -> !item.equals("hsas_caltableentry.textvalue"))
                .filter(item -> !item.equals("hsas_caltableentry.numvalue")).collect(Collectors.toList());

        GroupbyDataSet groupSet = dataSet.groupBy(notSalaryColumns.toArray(new String[]{}));
        // Each pivot column takes the max over a CASE expression that yields the value only on
        // that item's entry row. A record with entries (1001, 500) and (1002, 300) gets item_1001
        // = 500.
        numItems.forEach(item -> {
            groupSet.max("case when hsas_caltableentry.salaryitem = "
                    + item.replace("item_", "") + " then "
                    + "hsas_caltableentry.numvalue" + " end ", item);
        });
        calamountItems.forEach(item -> {
            groupSet.max("case when hsas_caltableentry.salaryitem = "
                    + item.replace("item_", "") + " then "
                    + "hsas_caltableentry.calamountvalue" + " end ", item);
        });
        dateItems.forEach(item -> {
            groupSet.max("case when hsas_caltableentry.salaryitem = "
                    + item.replace("item_", "") + " then "
                    + "hsas_caltableentry.datevalue" + " end ", item);
        });
        // Text items, boolean ones included, are aggregated with maxP, which takes the item's 0/1
        // flag column and hsas_caltableentry.textvalue and names the result after the item.
        textItems.forEach(item -> {
            groupSet.maxP(item, "hsas_caltableentry.textvalue", item);
        });
        dataSet = groupSet.finish();

        //boolean字段类型， 进行界面展示在概览时显示"是" "否"
        String colums = dataSet.getRowMeta().toString().replace("RowMeta[", "").replace("]", "");
        String yesStr = ResManager.loadKDString("是", "CalApproveBillEdit_6", "swc-hsas-formplugin", new Object[0]);
        String noStr = ResManager.loadKDString("否", "CalApproveBillEdit_7", "swc-hsas-formplugin", new Object[0]);
        // Each boolean column in the list is replaced with a CASE that turns '1' into the
        // localized "是" and any other value into "否". For example, item_2002 becomes "case
        // item_2002 when '1' then '是' else '否' end item_2002".
        for (String item : booleanItems) {
            String newcolums = "case " + item + " when '1' then '" + yesStr + "' else '" + noStr + "' end " + item;
            colums = colums.replaceAll(item, newcolums);
        }
        dataSet = dataSet.select(colums);
        return dataSet;
    }

    /**
     * 是否需要确认
     */
    protected void checkIsNeedShowConfirm() {
        // The dialog appears only when the last state check rejected at least one record. Because
        // the messages stay cached until pageRelease, a later save without a new check shows them
        // again.
        IAppCache appCache = AppCache.get(this.getView().getPageId());
        List<String> failMessage = appCache.get("failMessage", List.class);
        if (failMessage == null || failMessage.isEmpty()) {
            return;
        }
        String title = appCache.get("saveFailTitle", String.class);
        // 弹出展示信息
        FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(
                ResManager.loadKDString("操作结果", "CalApproveBillEdit_8", "swc-hsas-formplugin", new Object[0]),
                title, failMessage);
        this.getView().showForm(parameters);
    }

    /**
     * 修改成功后，启用表头字段并展开面板
     *
     * @param operationResult
     */
    protected void checkIsNeedHideInfo(OperationResult operationResult) {
        // Re-enables the header fields that beforeBindData disabled, except "org", and expands the
        // collapsed panel.
        if (operationResult.isSuccess()) {
            this.getView().setEnable(true, "billname", "adminorg", "description",
                    "attachmentpanel");
            Container panel = this.getView().getControl("flexpanelap71");
            panel.setCollapse(false);
        }
    }

    /**
     * 提交后返回信息，修改为编辑状态。
     *
     * @param operationResult
     * @param helper
     */
    protected void showSubmitBillResult(OperationResult operationResult, HSASCalApproveBillHelper helper) {
        // The default message is turned off so that only the helper's result display is shown.
        // After a successful submit the page switches to edit status and enables "unsubmitpay".
        operationResult.setShowMessage(false);
        helper.showSubmitBillResult(operationResult, this.getView());
        if (operationResult.isSuccess()) {
            this.getView().setStatus(OperationStatus.EDIT);
            this.getView().setEnable(true, "unsubmitpay");
        }
    }

    /**
     * 撤销提交后， 重新设置为查看态
     *
     * @param operationResult
     * @param helper
     */
    protected void showUnsubmitResult(OperationResult operationResult, HSASCalApproveBillHelper helper) {
        // After a successful unsubmit the page returns to view status and shows the modify button
        // again.
        operationResult.setShowMessage(false);
        helper.showUnsubmitBillResult(operationResult, this.getView());
        if (operationResult.isSuccess()) {
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().setVisible(true, "bar_modify");
        }
    }

    /**
     * 保存后刷新概要区
     *
     * @param args
     * @param operationResult
     */
    protected void checkIsNeedUpdateSummary(AfterDoOperationEventArgs args, OperationResult operationResult) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operatype = formOperate.getOption().getVariableValue("operatype");
        // operatype is the key that invokeSaveOperation passed on. The save message is shown only
        // when the user's own action was a save, and it is hidden when the save ran as part of a
        // submit or carries no operatype.
        if (!"save".equals(operatype)) {
            operationResult.setShowMessage(false);
        }
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }
        this.updateSummary();
    }

    /**
     * 更新概要区
     */
    private void updateSummary() {
        IDataModel model = this.getModel();
        Object summaryName = model.getValue("billname");
        Object summaryBillNo = model.getValue("billno");
        DynamicObject summaryOrg = (DynamicObject) model.getValue("org");
        DynamicObject summaryCreator = (DynamicObject) model.getValue("creator");
        Object summaryCreatetime = model.getValue("createtime");
        // Summary values are written inside an init block so they raise no change events, and org
        // and creator are filled only when set. The QR code takes the bill number as its URL.
        model.beginInit();
        QRCode qrCode = (QRCode) this.getControl("qrcodeap");
        qrCode.setUrl((String) summaryBillNo);
        model.setValue("summarybillno", summaryBillNo);
        model.setValue("summaryname", summaryName);
        if (summaryOrg != null) {
            model.setValue("summaryorg", summaryOrg.getString("name"));
        }
        if (summaryCreator != null) {
            model.setValue("summarycreator", summaryCreator.getString("name"));
        }
        model.setValue("summarycreatetime", summaryCreatetime);

        model.endInit();
        this.getView().updateView("headpanelview");
        this.getView().updateView("overallview");
        // Copying header values into the summary fields must not leave the bill marked as changed.
        model.setDataChanged(false);
    }

    /**
     * 审批状态为D、E、F时隐藏提交按钮，并禁用表头字段、收起面板
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String approveStatus = this.getModel().getDataEntity().getString("approvestatus");
        // Bills with approval status D, E or F lose the submit button. The header fields are
        // disabled and the panel is collapsed on every bind, and only a successful modify undoes
        // that.
        if ("D".equals(approveStatus) || "E".equals(approveStatus) || "F".equals(approveStatus)) {
            this.getView().setVisible(false, "bar_submit");
        }
        this.getView().setEnable(false, "billname", "org", "adminorg", "description", "attachmentpanel");
        Container panel = this.getView().getControl("flexpanelap71");
        panel.setCollapse(true);
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // Both caches are cleared when the page closes, so the page-id entries for ids, failures
        // and deletions end with the page.
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        clearPageCache(pageCache);
        IAppCache appCache = AppCache.get(this.getView().getPageId());
        appCache.remove("entryCalTableIds");
        appCache.remove("deleteCalTableIds");
        appCache.remove("failMessage");
        appCache.remove("saveFailTitle");
        appCache.remove("saveFailList");
    }

    /**
     * Removes the page-cache entries for the selected, original and deleted record ids and the
     * last operation key.
     */
    protected void clearPageCache(SWCPageCache pageCache) {
        pageCache.remove("entryCalTableIds");
        pageCache.remove("origCalTableIds");
        pageCache.remove("deleteCalTableIds");
        pageCache.remove("operakey");
    }
}
