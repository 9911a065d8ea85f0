/*
 * Backs a salary item picker dialog that a report page opens: a tree lists salary items grouped by
 * type, and an entry grid holds the chosen items in order. Before binding, getSalaryItem queries
 * the items and buildTree fills the tree. buildTable then pre-fills the grid from the parent
 * page's salaryitem collection and hands the starting id list to SalaryRptService on the parent
 * view. Users add checked tree leaves, move selected rows to the top or bottom, and search the
 * tree with repeated Enter presses, with search state held in the page cache. Confirm checks that
 * items of the same type sit together and returns ids and type names; beforeClosed asks before
 * discarding unconfirmed changes.
 */
package kd.swc.hsas.formplugin.web.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.bos.util.StringUtils;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Implements SearchEnterListener so that search() receives Enter events from the "searchap"
 * control, which registerListener hooks up when that control exists.
 */
public class SalaryItemOptionPlugin extends AbstractBillPlugIn implements SearchEnterListener {
    private static final String KEY_TREEVIEW = "treeviewap";
    private static final String KEY_ENTRYENTITY = "entryentity";

    /* 子表薪酬项目 */
    private static final String KEY_SALARYITEM = "salaryitem";
    /**
     * Id of the tree's root node; every type node hangs under it, and removeNodes strips it from
     * the checked ids before rows are added.
     */
    private static final String ROOT = "root";

    private static final String KEY_SALARYITEMTYPENAME = "salaryitemtypename";

    /**
     * Passed as the algo key to queryDataSet in getSalaryItem.
     */
    private static final String ALGOKEY = "kd.swc.hsas.formplugin.demo.SalaryItemOptionPlugin";
    /**
     * Callback id that tags the discard prompt raised in beforeClosed, so confirmCallBack reacts
     * only to that dialog.
     */
    private static final String CALLBACK_CLOSE = "confirm_callback_close";
    /**
     * Key of the map entry passed to SalaryRptService.updateSalaryItemCache by putIdToCache;
     * isDataChanged reads the same key back as the baseline list of item ids.
     */
    private static final String ITEM_CHACHE = "itemcache";
    // 月度部门薪酬汇总表
    private static final String MONTH_DEPT_SALSUMRPT = "hsas_monthdeptsalsumrpt";

    /* 主表组织字段 */
    private static final String KEY_ORG = "org";

    /**
     * Set to true once the user answers Yes to the discard prompt, so the close that
     * confirmCallBack then starts is not cancelled again by beforeClosed.
     */
    private boolean isConfirm = false;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {"btn_add", "btn_remove"});
        this.addClickListeners(new String[] {"btn_confirm"});
        // Toolbar whose items btn_top and btn_bottom are handled in itemClick.
        this.addItemClickListeners(new String[] {"advcontoolbarap"});
        Search search = this.getView().getControl("searchap");
        if (search != null) {
            search.addEnterListener(this);
        }
    }

    /**
     * Return data exists only after btn_confirm, so a plain close with edits is cancelled and a
     * Yes/No prompt is shown; when return data is present, it is passed to the parent here
     * instead.
     */
    public void beforeClosed(BeforeClosedEvent e) {
        Object returnData = getView().getReturnData();
        if (returnData == null && !isConfirm && isDataChanged(e)) {
            e.setCancel(true);
            String confirmMsg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。",
                    "AllotTplScopeSetPlugin_0", "swc-hsas-formplugin");
            this.getView().showConfirm(confirmMsg, MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(CALLBACK_CLOSE));
        }
        // 在关闭事件中统一将返回数据返回给父页面
        if (returnData != null) {
            this.getView().returnDataToParent(returnData);
        }
    }

    /**
     * Compares the current grid with the cached baseline in order, item by item, so a reorder
     * counts as a change: baseline [A,B] against rows [B,A] returns true. Without a parent view or
     * a cached list, it falls back to the model's own dirty flag.
     */
    private boolean isDataChanged(BeforeClosedEvent event) {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
        List<String> returnIdList = new ArrayList<>(10);
        for (DynamicObject row : rows) {
            // Each row's salary item is reduced to its masterid string for the comparison below.
            returnIdList.add(row.getDynamicObject(KEY_SALARYITEM).getString("masterid"));
        }
        IFormView parentView = this.getView().getParentView();
        Map<String, Object> cacheMap = null;
        if (parentView != null) {
            SalaryRptService salaryRptService = new SalaryRptService();
            cacheMap = salaryRptService.getSalaryItemCache(parentView);
        }
        // The instanceof test is also false when the entry is missing, which sends control to the
        // model's dirty flag.
        if (cacheMap != null && cacheMap.get(ITEM_CHACHE) instanceof ArrayList) {
            @SuppressWarnings("unchecked")
            List<Object> oldValue = (ArrayList)cacheMap.get(ITEM_CHACHE);
            // A differing length, such as one added row, is a change without looking at values.
            if (returnIdList.size() != oldValue.size()) {
                return true;
            }
            for (int i = 0; i < returnIdList.size(); i++) {
                try {
                    if (!returnIdList.get(i).equals(oldValue.get(i).toString())) {
                        return true;
                    }
                } catch (Exception ex) {
                    // Any failure while comparing an element, such as a null entry in the cached
                    // list, is treated as a change, so the user is still asked before closing.
                    return true;
                }
            }
            return false;
        }
        return this.getModel().getDataChanged();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The tree is built before the table; buildTable does not depend on the tree, but both run
        // before the first bind so the page opens filled.
        DataSet salaryItem = this.getSalaryItem();
        buildTree(salaryItem);
        buildTable();
    }

    /**
     * The sort by type number, then index, then number keeps all items of one type in consecutive
     * rows, and buildTree relies on that to start a new type node only when the type name changes.
     */
    private DataSet getSalaryItem() {
        String selectFields =
            "id,number,createorg.id createorgid,name,index,salaryitemtype.name salaryitemtypename,salaryitemtype.id salaryitemtypeid, datatype.name, datatype.storagetype, datatype.showtype";
        // 表--[薪酬项目] .[薪酬项目类型].编码,.[序号] ,.[薪酬项目编码]
        String orderBys = "salaryitemtype.number,index,number";
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsbs_salaryitem");
        List<String> types = new ArrayList<>(1);
        // Only items whose data type storage type is "amount" or "num" are offered.
        types.add("amount");
        types.add("num");
        QFilter f = new QFilter("datatype.storagetype", "in", types);
        List<String> enables = new ArrayList<>(1);
        // Keeps items whose enable value is "0" or "1".
        enables.add("0");
        enables.add("1");
        f.and("enable", "in", enables);

        // 查询当前核算组织下可使用的薪酬项目
        String orgId = (String)this.getView().getFormShowParameter().getCustomParam(KEY_ORG);
        if (orgId != null) {
            IBaseDataService baseDataService =
                (IBaseDataService)this.getView().getModel().getService(IBaseDataService.class);
            QFilter qFilter = baseDataService.getBaseDataFilter("hsbs_salaryitem", Long.parseLong(orgId));
            f.and(qFilter);
        }

        DataSet salaryItems = serviceHelper.queryDataSet(ALGOKEY, selectFields, new QFilter[] {f}, orderBys);
        return salaryItems;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if (SWCStringUtils.equals(callBackId, CALLBACK_CLOSE)
            && event.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
            this.getModel().setDataChanged(false);
            isConfirm = true;
            this.getView().invokeOperation("close");
        }
    }

    /**
     * Pre-fills only when the parent page is the monthly department salary summary report; any
     * other parent, or no parent, leaves the grid empty. Rows are created in one batch and then
     * filled one by one through setRowMeta, and the dirty flag is cleared at the end so this
     * filling does not count as a user edit.
     */
    private void buildTable() {
        DynamicObjectCollection selectedSalaryItems = new DynamicObjectCollection();
        IFormView parentView = this.getView().getParentView();
        if (parentView != null && MONTH_DEPT_SALSUMRPT.equals(parentView.getFormShowParameter().getFormId())) {
            selectedSalaryItems =
                parentView.getModel().getDataEntity().getDynamicObjectCollection(KEY_SALARYITEM);
        }
        List<Object> itemIdList = new ArrayList<>(10);
        if (CollectionUtils.isEmpty(selectedSalaryItems)) {
            // An empty baseline is still cached, so against it any added row later counts as a
            // change in isDataChanged.
            putIdToCache(itemIdList);
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.batchCreateNewEntryRow(KEY_ENTRYENTITY, selectedSalaryItems.size());
        int index = 0;
        for (DynamicObject item : selectedSalaryItems) {
            // Each element of the parent's collection carries the salary item under "fbasedataid";
            // index follows the same order as the rows just created.
            setRowMeta(index++, item.getDynamicObject("fbasedataid"), itemIdList);
        }
        putIdToCache(itemIdList);
        this.getModel().setDataChanged(false);
    }

    /**
     * Does nothing without a parent view; otherwise it passes a map holding only the ITEM_CHACHE
     * entry.
     */
    private void putIdToCache(List<Object> itemIdList) {
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        SalaryRptService salaryRptService = new SalaryRptService();
        Map<String, Object> cacheMap = new HashMap<>();
        cacheMap.put(ITEM_CHACHE, itemIdList);
        salaryRptService.updateSalaryItemCache(parentView, cacheMap);
    }

    /**
     * 构建树
     */
    private void buildTree(DataSet salaryItem) {
        // Tree node ids follow two forms: type nodes are "type_" plus the type id, and leaf nodes
        // use the salary item id, which is the value btn_add writes into the salaryitem field.
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        List<TreeNode> nodes = new ArrayList<TreeNode>();
        treeView.addNode(this.getRootNode());
        treeView.setMulti(true);
        treeView.setRootVisible(true);
        treeView.expand(ROOT);
        treeView.setDraggable(true);
        treeView.setDroppable(true);

        String typeNodeId = null;
        String type = null;
        for (Row row : salaryItem) {
            // A type node is emitted on the first row and on every change of type name from the
            // previous row; for rows typed X, X, Y this gives type X with two leaves, then type Y
            // with one.
            if (type == null || !SWCStringUtils.equals(type, row.getString(KEY_SALARYITEMTYPENAME))) {
                type = row.getString(KEY_SALARYITEMTYPENAME);
                typeNodeId = "type_" + row.getLong("salaryitemtypeid");
                // 薪酬项目类型行
                nodes.add(new TreeNode(ROOT, typeNodeId, row.getString(KEY_SALARYITEMTYPENAME)));
            }
            nodes.add(new TreeNode(typeNodeId, row.getString("id"), row.getString("name")));
        }
        // 将节点一次性添加到树中
        treeView.addNodes(nodes);
        // 将此次树节点的数据暂存到页面缓存，供搜索使用
        IPageCache pageCache = (IPageCache)getView().getService(IPageCache.class);
        // The flat node list, holding both type and leaf nodes, is stored as JSON under the page
        // id plus "_treeNodes" so that search can rebuild the tree without querying again.
        pageCache.put(getView().getPageId() + "_treeNodes", SerializationUtils.toJsonString(nodes));
    }

    /**
     * 获取薪酬项目列表头
     */
    private TreeNode getRootNode() {
        // 根节点的父节点id为空字符串
        TreeNode root = new TreeNode("", ROOT,
            ResManager.loadKDString("薪酬项目列表", "MonthDeptSalarySumFormRpt_1", "swc-hsas-formplugin"));
        // The empty children list lets search attach the cached nodes to a fresh root on each
        // call.
        root.setChildren(new ArrayList<TreeNode>());
        return root;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        switch (key) {
            // isCheck is taken before removeNodes trims the list, which separates "nothing
            // checked" (tip shown) from "only the root, type nodes or items already in the grid
            // were checked" (nothing happens). For example, checking only type_5 adds no rows and
            // shows no tip.
            case "btn_add":
                TreeView tree = this.getView().getControl(KEY_TREEVIEW);
                List<String> checkedNodeIds = tree.getTreeState().getCheckedNodeIds();
                boolean isCheck = checkedNodeIds.size() > 0;
                // 移除重复 节点
                removeNodes(checkedNodeIds);
                AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
                if (checkedNodeIds.size() > 0) {
                    // Each remaining leaf id becomes one new row whose salaryitem field holds that
                    // id, appended in checked order.
                    TableValueSetter vs = new TableValueSetter();
                    vs.addField(KEY_SALARYITEM);
                    for (String salaryItemId : checkedNodeIds) {
                        vs.addRow(new Object[] {salaryItemId});
                    }
                    // The rows are created between beginInit and endInit, and the grid is then
                    // refreshed explicitly with updateView.
                    model.beginInit();
                    model.batchCreateNewEntryRow(KEY_ENTRYENTITY, vs);
                    model.endInit();
                    this.getView().updateView(KEY_ENTRYENTITY);
                } else if (!isCheck) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("请选择要执行的数据！", "SalaryItemOptionPlugin_1",
                            "swc-hsas-formplugin"));
                }

                break;
            case "btn_remove":
                EntryGrid entryGrid = this.getControl(KEY_ENTRYENTITY);
                entryGrid.clearEntryState();
                break;
            case "btn_confirm":
                // A failed contiguity check keeps the dialog open, and checkSalaryItem has already
                // shown the message.
                if (!checkSalaryItem()) {
                    return;
                }
                Map<String, Object> map = new HashMap<>();
                DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
                List<Long> returnIdList = new ArrayList<>(10);
                List<String> returnTypeNameList = new ArrayList<>(10);
                for (DynamicObject row : rows) {
                    // "items" and "types" are parallel lists in grid order: element i of each
                    // describes row i.
                    returnIdList.add(row.getDynamicObject(KEY_SALARYITEM).getLong(0));
                    returnTypeNameList.add(row.getDynamicObject(KEY_SALARYITEM).getString("salaryitemtype.name"));
                }
                map.put("items", returnIdList);
                map.put("types", returnTypeNameList);
                this.getView().setReturnData(map);
                this.getModel().setDataChanged(false);
                // close() leads to beforeClosed, which finds the return data and passes it to the
                // parent page.
                this.getView().close();
                break;
            default:
        }
    }

    /**
     * 检查同类型薪酬项目排列是否连续
     */
    private boolean checkSalaryItem() {
        Set<String> orderSet = new HashSet<>();
        DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
        if (rows.size() == 0) {
            return true;
        }
        DynamicObject preRow;
        preRow = rows.get(0);
        for (DynamicObject curRow : rows) {
            String preSalaryItemType = preRow.getDynamicObject(KEY_SALARYITEM).getString("salaryitemtype");
            String salaryItemType = curRow.getDynamicObject(KEY_SALARYITEM).getString("salaryitemtype");
            if (orderSet.contains(salaryItemType) && !preSalaryItemType.equals(salaryItemType)) {
                this.getView()
                    .showMessage(ResManager.loadKDString("同类型薪酬项目排列不连续，请调整后重试。", "SalaryItemOptionPlugin_2",
                        "swc-hsas-formplugin"));
                return false;
            }
            orderSet.add(salaryItemType);
            preRow = curRow;
        }
        return true;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        EntryGrid entryGrid = this.getControl(KEY_ENTRYENTITY);
        int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
        // Sorting matters because moveIndexUp and moveIndexDown search the array with binarySearch
        // and read its first and last elements as the top and bottom of the selection.
        int[] sortSelectedRows = Arrays.stream(selectedRows).sorted().toArray();
        // The tip is shown for any toolbar item when no row is selected, before the key is
        // examined.
        if (sortSelectedRows == null || sortSelectedRows.length == 0) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请选中一行再进行操作", "SalaryItemOptionPlugin_5", "swc-hsas-formplugin"));
            return;
        }
        int[] indexs;
        switch (key) {
            case "btn_top":
                // A selection that already starts at row 0 is left as it is.
                if (sortSelectedRows[0] == 0) {
                    return;
                }
                indexs = moveIndexUp(sortSelectedRows);
                moveItemsUpOrDown(indexs);
                setSelectRows(sortSelectedRows, true);
                break;
            case "btn_bottom":
                // A selection that already ends at the last row is left as it is.
                if (sortSelectedRows[sortSelectedRows.length - 1] == this.getModel().getEntryRowCount(KEY_ENTRYENTITY) - 1) {
                    return;
                }
                indexs = moveIndexDown(sortSelectedRows);
                moveItemsUpOrDown(indexs);
                setSelectRows(sortSelectedRows, false);
                break;
            default:
        }
    }

    // 计算选择数据上移后的顺序
    private int[] moveIndexUp(int[] selectedRows) {
        int rowCount = this.getModel().getEntryRowCount(KEY_ENTRYENTITY);
        int indexs[] = new int[rowCount];
        indexs[0] = selectedRows[0];
        int j = 0;
        int index = 1;
        // 将选择行上移
        for (int i = 1; i < selectedRows.length; i++) {
            // sum is the number of unselected rows that must stay between this selected row and
            // the one before it.
            int sum = selectedRows[i] - selectedRows[i - 1] - 1;
            // 填补选择行与上一行之间的空隙
            while (sum > 0) {
                if (Arrays.binarySearch(selectedRows, j) < 0) {
                    indexs[index++] = j++;
                    sum--;
                } else {
                    j++;
                }
            }
            indexs[index++] = selectedRows[i];
        }
        // 将选择行以下的空隙填补
        while (j < rowCount) {
            if (Arrays.binarySearch(selectedRows, j) < 0) {
                indexs[index++] = j++;
            } else {
                j++;
            }
        }
        return indexs;
    }

    // 计算选择数据下移后的顺序
    private int[] moveIndexDown(int[] selectedRows) {
        int rowCount = this.getModel().getEntryRowCount(KEY_ENTRYENTITY);
        int indexs[] = new int[rowCount];
        indexs[rowCount - 1] = selectedRows[selectedRows.length - 1];
        int j = rowCount - 1;
        int index = rowCount - 2;
        // 将选择行下移
        for (int i = selectedRows.length - 2; i >= 0; i--) {
            int sum = selectedRows[i + 1] - selectedRows[i] - 1;
            // 填补选择行与下一行之间的空隙
            while (sum > 0) {
                if (Arrays.binarySearch(selectedRows, j) < 0) {
                    indexs[index--] = j--;
                    sum--;
                } else {
                    j--;
                }
            }
            indexs[index--] = selectedRows[i];
        }
        // 将选择行以上的空隙填补
        while (j >= 0) {
            if (Arrays.binarySearch(selectedRows, j) < 0) {
                indexs[index--] = j--;
            } else {
                j--;
            }
        }
        return indexs;
    }

    /**
     * All ids are read into idList before any row is written, because writing in place would
     * overwrite values that later rows still need to read. Only the salaryitem value is rewritten
     * in each row.
     */
    private void moveItemsUpOrDown(int[] indexs) {
        DynamicObjectCollection collection = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
        List<Long> idList = new ArrayList<>(10);
        for (int i = 0; i < collection.size(); i++) {
            idList.add(collection.get(indexs[i]).getDynamicObject(KEY_SALARYITEM).getLong(0));
        }
        for (int i = 0; i < collection.size(); i++) {
            this.getModel().setValue(KEY_SALARYITEM, idList.get(i), i);
        }
    }

    /**
     * Reselects the moved rows at their new positions, using the same offsets that the permutation
     * kept. For a move to the top with selection [1,3], rows 0 and 2 are selected; for a move to
     * the bottom in 5 rows, rows 4 and 2 are selected.
     */
    private void setSelectRows(int[] selectedRows, boolean flag) {
        EntryGrid entryGrid = this.getControl(KEY_ENTRYENTITY);
        List<Integer> indexList = new ArrayList<>();
        if (flag) {
            indexList.add(0);
            for (int i = 1; i < selectedRows.length; i++) {
                indexList.add(selectedRows[i] - selectedRows[0]);
            }
        } else {
            indexList.add(this.getModel().getEntryRowCount(KEY_ENTRYENTITY) - 1);
            for (int i = selectedRows.length - 2; i >= 0; i--) {
                indexList.add(
                    this.getModel().getEntryRowCount(KEY_ENTRYENTITY) - 1 - selectedRows[selectedRows.length - 1] + selectedRows[i]);
            }
        }
        int[] indexs = ArrayUtils.toPrimitive(indexList.toArray(new Integer[indexList.size()]));
        entryGrid.selectRows(indexs, indexList.get(0));
    }

    /**
     * Edits the caller's list in place: it removes the root, every "type_" node and every id
     * already present in the grid. Checked [root, type_5, 101, 102] with 101 already in the grid
     * leaves [102].
     */
    private void removeNodes(List<String> checkedNodeIds) {
        DynamicObjectCollection selectedSalaryItems = this.getView().getModel().getEntryEntity(KEY_ENTRYENTITY);
        checkedNodeIds.remove(ROOT);

        Iterator<String> checkedNodeIdsIterator = checkedNodeIds.iterator();
        while (checkedNodeIdsIterator.hasNext()) {
            String checkId = checkedNodeIdsIterator.next();
            if (checkId.startsWith("type_")) {
                checkedNodeIdsIterator.remove();
            }
        }
        if (selectedSalaryItems.size() == 0) {
            return;
        }
        Iterator<DynamicObject> itemIterator = selectedSalaryItems.iterator();
        while (itemIterator.hasNext()) {
            DynamicObject item = itemIterator.next();
            DynamicObject itemObj = item.getDynamicObject(KEY_SALARYITEM);
            // Rows with an empty salaryitem are skipped, so they exclude nothing.
            if (itemObj == null) {
                continue;
            }
            // getString(0) yields the same id string that leaf nodes use, which is what makes the
            // duplicate match work.
            String removeId = item.getDynamicObject(KEY_SALARYITEM).getString(0);
            checkedNodeIds.remove(removeId);
        }
    }

    @Override
    public void search(SearchEnterEvent evt) {
        String searchText = evt.getText();
        TreeView treeView = this.getView().getControl(KEY_TREEVIEW);
        TreeNode rootNode = this.getRootNode();

        // 从页面缓存中取出树节点
        IPageCache pageCache = (IPageCache)getView().getService(IPageCache.class);
        String nodesCache = pageCache.get(getView().getPageId() + "_treeNodes");
        List<TreeNode> childrenNodes = SerializationUtils.fromJsonStringToList(nodesCache, TreeNode.class);
        rootNode.addChildren(childrenNodes);

        // 首次搜索查询，暂存搜索到的节点列表，后续每次点击搜索按键显示一个匹配的节点，不需要每次点击都重新搜索
        String searchNodesCacheKey = this.getView().getPageId() + "_searchNodes";
        String matchNodesCacheKey = this.getView().getPageId() + "_matchNodes";
        // 暂存上一次的搜索内容，当搜索内容发生变化时，说明不是向下切换，重新查询搜索内容
        String oldSearchTextCacheKey = this.getView().getPageId() + "_oldSearchText";
        // 暂存当前的搜索项
        String searchIndexCacheKey = this.getView().getPageId() + "_searchIndex";

        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        // The new text is stored before the comparison below, so the next call compares against
        // this one.
        pageCache.put(oldSearchTextCacheKey, searchText);
        String matchNodesCache = pageCache.get(matchNodesCacheKey);
        List<TreeNode> treeNodes;
        // A changed text, or no cached matches, starts a fresh search and resets the position to
        // 0.
        if ((oldSearchText != null && !oldSearchText.equals(searchText)) || StringUtils.isEmpty(matchNodesCache)) {
            // 搜索内容发生变化或没有缓存的匹配节点时，重新执行搜索
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, 16);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
        } else {
            String searchNodesCache = pageCache.get(searchNodesCacheKey);
            if (StringUtils.isBlank(searchNodesCache)) {
                // 缓存的搜索节点为空时，使用初次搜索到的匹配节点列表
                treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
            } else if (!SWCStringUtils.isEmpty(searchNodesCache)) {
                treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
            } else {
                treeNodes = new ArrayList<>();
            }
        }

        // An empty match list triggers one more search, stores its result and shows the "not
        // found" tip.
        if (treeNodes.isEmpty()) {
            // 没有查询到结果，重新搜索并提示
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, 16);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
            this.getView()
                .showTipNotification(ResManager.loadKDString("已完成搜索,没有找到搜索项", "SalaryItemOptionPlugin_3", "swc-hsas-formplugin"));
        } else {
            // 当前有未搜索完毕的数据项
            int indexCache;
            if (StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
                indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                // With 3 matches, presses one to three show matches 0, 1 and 2 and advance the
                // stored position; the fourth press shows the "finished" tip and resets to 0, so
                // the next press starts again from the first match.
                if (indexCache < treeNodes.size()) {
                    treeView.showNode(treeNodes.get(indexCache).getParentid());
                    treeView.focusNode(treeNodes.get(indexCache));
                    TreeView tree = this.getView().getControl(KEY_TREEVIEW);
                    List<String> checkedNodeIds = tree.getTreeState().getCheckedNodeIds();
                    // Any earlier checks are cleared so that only the current match stays checked,
                    // and btn_add then adds just that item.
                    treeView.uncheckNodes(checkedNodeIds);
                    treeView.checkNode(treeNodes.get(indexCache));
                    treeView.treeNodeClick(treeNodes.get(indexCache).getParentid(), treeNodes.get(indexCache).getId());
                    indexCache++;
                    pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
                } else {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("已完成搜索", "SalaryItemOptionPlugin_4", "swc-hsas-formplugin"));
                    pageCache.put(searchIndexCacheKey, String.valueOf(0));
                }
            } else {
                // When no position is stored, the first match is shown and the position is set to
                // 0 rather than 1, so the next press shows the same node again.
                treeView.showNode(treeNodes.get(0).getParentid());
                treeView.focusNode(treeNodes.get(0));
                treeView.treeNodeClick(treeNodes.get(0).getParentid(), treeNodes.get(0).getId());
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
            }
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        }

    }

    /**
     * The first property value of the item, item.get(0), is both appended to the baseline id list
     * and written into the salaryitem field of row index.
     */
    private void setRowMeta(int index, DynamicObject item, List<Object> itemIdList) {
        itemIdList.add(item.get(0));
        this.getModel().setValue(KEY_SALARYITEM, item.get(0), index);
    }
}
