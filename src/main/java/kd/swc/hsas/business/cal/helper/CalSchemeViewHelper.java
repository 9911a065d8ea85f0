package kd.swc.hsas.business.cal.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsas.business.cal.vo.CalViewEntryInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCGridUtils;

/**
 * CalSchemeViewHelper: display schemes (hsas_calschemeview) of the calc table list: their columns,
 * default and shared schemes, and the rule of the calc task they belong to.
 */
public class CalSchemeViewHelper {

    private static final Log logger = LogFactory.getLog(CalSchemeViewHelper.class);

    private static final String PROJECT = "swc-hsas-business";
    private static final String APP_ID = "/UHMBBGZQ65X";
    private static final String CALSCHEME_VIEW = "hsas_calschemeview";
    private static final String ENTRY = "columnentryentity";
    private static final String SALARYITEM = "salaryitem";
    private static final String DEFAULT_COLOR = "#333333";

    /** Permission items of the scheme list: set/cancel default, share/copy/unshare, manage all shared schemes. */
    public static final String PERM_SET_DEFAULT = "hsas_calschemeview_setdefault";
    public static final String PERM_SHARE = "hsas_calschemeview_share";
    public static final String PERM_MANAGE_SHARE = "hsas_calschemeview_manageshare";

    /** Fixed columns that travel with each row but are never shown, so a scheme does not list them. */
    private static final List<String> HIDDEN_FIX_COLUMNS = Arrays.asList("id", "pid", "prorationstatus");

    private static long currentUserId() {
        return Long.parseLong(RequestContext.get().getUserId());
    }

    public boolean checkDefaultPerm() {
        return SWCPermissionServiceHelper.hasPerm(currentUserId(), APP_ID, CALSCHEME_VIEW, PERM_SET_DEFAULT);
    }

    public boolean checkSharePerm() {
        return SWCPermissionServiceHelper.hasPerm(currentUserId(), APP_ID, CALSCHEME_VIEW, PERM_SHARE);
    }

    public boolean checkManagePerm() {
        return SWCPermissionServiceHelper.hasPerm(currentUserId(), APP_ID, CALSCHEME_VIEW, PERM_MANAGE_SHARE);
    }

    /** Asks the user to go on although the calc data of the list has changed since it was shown. */
    public void showDataChangeInfo(ConfirmCallBackListener callBack, String changeDesc, IFormView view) {
        String message = ResManager.loadKDString("核算数据已发生变更，切换显示方案后未保存的变更将丢失：%s，是否继续？",
            "CalSchemeViewHelper_0", PROJECT);
        view.showConfirm(String.format(message, changeDesc), MessageBoxOptions.YesNo, callBack);
    }

    /** The calc task of a view: its own custom parameter, or the nearest opener's. */
    private DynamicObject getCalTask(IFormView view) {
        for (IFormView v = view; v != null; v = v.getParentView()) {
            Object taskId = v.getFormShowParameter().getCustomParam("calTaskId");
            if (taskId == null) {
                taskId = v.getFormShowParameter().getCustomParam("payrolltaskdataid");
            }
            if (taskId != null) {
                return new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(taskId);
            }
        }
        return null;
    }

    /** The salary items of the calc task's rule version (hsas_calrulehis.calruleitementry), with their types. */
    public DynamicObject[] getSalaryItemInfo(IFormView view) {
        Long calRuleVId = getCalRuleVId(view);
        DynamicObject ruleV = new SWCDataServiceHelper("hsas_calrulehis").queryOne(calRuleVId);
        if (ruleV == null) {
            return new DynamicObject[0];
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : ruleV.getDynamicObjectCollection("calruleitementry")) {
            Object item = row.get(SALARYITEM);
            if (item instanceof DynamicObject) {
                ids.add(((DynamicObject) item).getPkValue());
            } else if (item != null) {
                ids.add(item);
            }
        }
        if (ids.isEmpty()) {
            return new DynamicObject[0];
        }
        DynamicObject[] items = new SWCDataServiceHelper("hsbs_salaryitem").query(ids.toArray());
        // keep the rule's order
        Map<String, DynamicObject> byId = new HashMap<>();
        for (DynamicObject item : items) {
            byId.put(item.getString("id"), item);
        }
        List<DynamicObject> ordered = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject item = byId.get(String.valueOf(id));
            if (item != null) {
                ordered.add(item);
            }
        }
        return ordered.toArray(new DynamicObject[0]);
    }

    /** The salary items of the view's calc rule version, by number: id, number, name. */
    public Map<String, Map<String, Object>> getSalaryItemMap(IFormView view) {
        Map<String, Map<String, Object>> map = new LinkedHashMap<>();
        for (DynamicObject item : getSalaryItemInfo(view)) {
            Map<String, Object> info = new HashMap<>();
            info.put("id", item.getPkValue());
            info.put("number", item.getString("number"));
            info.put("name", item.getString("name"));
            map.put(item.getString("number"), info);
        }
        return map;
    }

    /** The numbers of the salary items of the view's calc rule version, in rule order. */
    public List<String> getSalaryItemList(IFormView view) {
        return new ArrayList<>(getSalaryItemMap(view).keySet());
    }

    /** The default column colour: the enabled colour marked default, else the one numbered #333333, else the first enabled. */
    public DynamicObject getCalSchemeColorInfo() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calcolor");
        QFilter enabled = new QFilter("enable", "=", "1");
        DynamicObject color = helper.queryOne("id,number,name", new QFilter[] {enabled, new QFilter("isdefault", "=", "1")});
        if (color == null) {
            color = helper.queryOne("id,number,name", new QFilter[] {enabled, new QFilter("number", "=", DEFAULT_COLOR)});
        }
        if (color == null) {
            DynamicObject[] all = helper.query("id,number,name", new QFilter[] {enabled}, "id");
            color = all.length == 0 ? null : all[0];
        }
        if (color == null) {
            throw new kd.bos.exception.KDBizException(ResManager.loadKDString("没有可用的核算颜色", "CalSchemeViewHelper_1", PROJECT));
        }
        return color;
    }

    /** The column setter of a new scheme, in the order the rows are added. */
    public TableValueSetter initCalShcemeViewEntryEntity(Long colorId) {
        return new TableValueSetter("fieldname", "type", "color", "isfreezecolumn", "columnwidth", "sort", "sortpriority",
            "isdisplay", "fieldkey", "calcolor", SALARYITEM);
    }

    /** The type shown for each fixed column. */
    public Map<String, String> getFieldType() {
        String base = ResManager.loadKDString("基本信息", "CalSchemeViewHelper_2", PROJECT);
        String state = ResManager.loadKDString("状态信息", "CalSchemeViewHelper_3", PROJECT);
        Map<String, String> types = new HashMap<>();
        for (String key : new HSASCalListHelper().getFixColumnMap().keySet()) {
            types.put(key, key.endsWith("state") || key.endsWith("status") || key.startsWith("is") ? state : base);
        }
        return types;
    }

    /** The fixed columns a new scheme ends with: shown, unfrozen, 120 wide, unsorted, in the default colour. */
    public List<CalViewEntryInfo> getLastColumnList(Long colorId) {
        Map<String, String> types = getFieldType();
        List<CalViewEntryInfo> list = new ArrayList<>();
        for (Map.Entry<String, String> column : new HSASCalListHelper().getFixColumnMap().entrySet()) {
            if (HIDDEN_FIX_COLUMNS.contains(column.getKey())) {
                continue;
            }
            CalViewEntryInfo info = new CalViewEntryInfo();
            info.setFieldname(column.getValue());
            info.setType(types.get(column.getKey()));
            info.setColor("■");
            info.setIsfreezecolumn(0);
            info.setColumnwidth(120);
            info.setSort("0");
            info.setSortpriority("0");
            info.setIsdisplay(1);
            info.setFieldkey(column.getKey());
            info.setCalcolor(colorId);
            info.setSalaryitem(null);
            list.add(info);
        }
        return list;
    }

    private static IClientViewProxy client(IFormView view) {
        return view.getService(IClientViewProxy.class);
    }

    private static String colorNumber(DynamicObject row) {
        DynamicObject color = row.getDynamicObject("calcolor");
        return color == null || color.getString("number") == null ? DEFAULT_COLOR : color.getString("number");
    }

    /** Paints every column row's colour cell in its colour. */
    public void rebuildColor(DynamicObjectCollection entryEntity, IFormView view) {
        IClientViewProxy clientService = client(view);
        if (clientService == null) {
            return;
        }
        for (int i = 0; i < entryEntity.size(); i++) {
            SWCGridUtils.setGridStyle(clientService, ENTRY, i, "color", colorNumber(entryEntity.get(i)));
        }
    }

    /** Width dialog closed with ok: the selected rows get the width. */
    public void setCalSchemeViewColumnWidth(Map<String, Object> returnData, int[] rowIndexs, IFormView view) {
        if (!"ok".equals(returnData.get("clickStatus"))) {
            return;
        }
        int width = Integer.parseInt(String.valueOf(returnData.get("columnWidthNum")));
        DynamicObjectCollection entry = view.getModel().getEntryEntity(ENTRY);
        for (int row : rowIndexs) {
            entry.get(row).set("columnwidth", width);
        }
        view.getModel().setDataChanged(true);
        view.updateView(ENTRY);
    }

    /** Colour dialog closed with ok: the selected rows get the colour, and their colour cells are repainted. */
    public void setCalSchemeViewColor(Map<String, Object> returnData, int[] rowIndexs, IFormView view) {
        if (!"ok".equals(returnData.get("clickStatus")) || returnData.get("colorId") == null) {
            return;
        }
        DynamicObject color = new SWCDataServiceHelper("hsas_calcolor").queryOne(Long.valueOf(String.valueOf(returnData.get("colorId"))));
        if (color == null) {
            return;
        }
        DynamicObjectCollection entry = view.getModel().getEntryEntity(ENTRY);
        for (int row : rowIndexs) {
            entry.get(row).set("calcolor", color);
        }
        view.getModel().setDataChanged(true);
        rebuildColor(entry, view);
        view.updateView(ENTRY);
    }

    /** Move dialog closed: the selected row goes to the position returned (moveIndex, 1-based). */
    public void setCalSchemeViewMove(Map<String, Object> returnData, int[] rowIndexs, IFormView view) {
        Object target = returnData.get("moveIndex");
        if (target == null || rowIndexs.length == 0) {
            return;
        }
        DynamicObjectCollection entry = view.getModel().getEntryEntity(ENTRY);
        int to = Math.max(0, Math.min(entry.size() - 1, Integer.parseInt(String.valueOf(target)) - 1));
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < entry.size(); i++) {
            if (i != rowIndexs[0]) {
                order.add(i);
            }
        }
        order.add(to, rowIndexs[0]);
        setColumnInfo(entry, order.stream().mapToInt(Integer::intValue).toArray(), client(view));
        view.getModel().setDataChanged(true);
        view.updateView(ENTRY);
    }

    /** Sort dialog closed: the returned sort fields carry sort and priority; every other column is unsorted. */
    @SuppressWarnings("unchecked")
    public void setCalSchemeViewSortColumn(Map<String, Object> returnData, IFormView view) {
        Object sortRows = returnData.get("sortEntryEntity");
        if (!(sortRows instanceof List)) {
            return;
        }
        Map<String, DynamicObject> sortByName = new HashMap<>();
        for (Object row : (List<Object>) sortRows) {
            DynamicObject sortRow = (DynamicObject) row;
            sortByName.put(sortRow.getString("fieldname"), sortRow);
        }
        for (DynamicObject column : view.getModel().getEntryEntity(ENTRY)) {
            DynamicObject sortRow = sortByName.get(column.getString("fieldname"));
            if (sortRow != null && !SALARYITEM.equals(column.getString("fieldkey"))) {
                column.set("sort", sortRow.getString("sort") == null ? "1" : sortRow.getString("sort"));
                column.set("sortpriority", sortRow.getString("sortpriority"));
            } else {
                column.set("sort", "0");
                column.set("sortpriority", "0");
            }
        }
        view.getModel().setDataChanged(true);
        view.updateView(ENTRY);
    }

    /** The new row order when the selected rows go to the top: selected rows first, then the rest, in order. */
    public int[] moveIndexUp(int[] sortSelectedRows, int rowCount) {
        List<Integer> order = new ArrayList<>();
        for (int row : sortSelectedRows) {
            order.add(row);
        }
        for (int i = 0; i < rowCount; i++) {
            if (!order.contains(i)) {
                order.add(i);
            }
        }
        return order.stream().mapToInt(Integer::intValue).toArray();
    }

    /** The new row order when the selected rows go to the bottom: the rest first, then the selected rows. */
    public int[] moveIndexDown(int[] sortSelectedRows, int rowCount) {
        List<Integer> selected = new ArrayList<>();
        for (int row : sortSelectedRows) {
            selected.add(row);
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < rowCount; i++) {
            if (!selected.contains(i)) {
                order.add(i);
            }
        }
        order.addAll(selected);
        return order.stream().mapToInt(Integer::intValue).toArray();
    }

    /** Puts the rows in the given order (new row i is old row order[i]), renumbers seq and repaints colours. */
    public void setColumnInfo(DynamicObjectCollection entryEntity, int[] order, IClientViewProxy clientService) {
        List<DynamicObject> old = new ArrayList<>(entryEntity);
        entryEntity.clear();
        for (int index : order) {
            entryEntity.add(old.get(index));
        }
        for (int i = 0; i < entryEntity.size(); i++) {
            entryEntity.get(i).set("seq", i + 1);
            if (clientService != null) {
                SWCGridUtils.setGridStyle(clientService, ENTRY, i, "color", colorNumber(entryEntity.get(i)));
            }
        }
    }

    /** Finds the next column whose name contains the search text (after the current row) and selects it. */
    public void dealSearchInfo(IFormView view) {
        Object text = view.getModel().getValue("searchcontent");
        if (text == null || String.valueOf(text).trim().isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请输入要查找的字段名称", "CalSchemeViewHelper_4", PROJECT));
            return;
        }
        DynamicObjectCollection entry = view.getModel().getEntryEntity(ENTRY);
        int current = view.getModel().getEntryCurrentRowIndex(ENTRY);
        int size = entry.size();
        for (int step = 1; step <= size; step++) {
            int row = (current + step + size) % size;
            String name = entry.get(row).getString("fieldname");
            if (name != null && name.contains(String.valueOf(text).trim())) {
                view.getModel().setEntryCurrentRowIndex(ENTRY, row);
                EntryGrid grid = view.getControl(ENTRY);
                grid.selectRows(new int[] {row}, row);
                return;
            }
        }
        view.showTipNotification(ResManager.loadKDString("已完成搜索，没有找到搜索项", "CalSchemeViewHelper_5", PROJECT));
    }

    /**
     * Makes the view the user's default for the rule and version: it gets isdefault 1, the user's other
     * defaults of that rule and version get 0.
     */
    public void dealDefaultViewCommonInfo(Long calRuleId, Long calRuleVId, long userId, Long selectId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(CALSCHEME_VIEW);
        QFilter filter = new QFilter("calrule.id", "=", calRuleId);
        filter.and(new QFilter("calrulev.id", "=", calRuleVId));
        filter.and(new QFilter("owner.id", "=", userId));
        filter.and(new QFilter("isdefault", "=", "1"));
        filter.or(new QFilter("id", "=", selectId));
        DynamicObject[] views = helper.query("id,isdefault", new QFilter[] {filter});
        for (DynamicObject view : views) {
            view.set("isdefault", selectId.longValue() == view.getLong("id") ? "1" : "0");
        }
        helper.update(views);
    }

    /**
     * A share row (hsas_calshareview) for a personal scheme, with the same id so that both can be found
     * from either; the personal scheme is marked shared. The columns come from entryEntity when given.
     */
    public DynamicObject setShareViewInfo(SWCDataServiceHelper calShareViewHelper, DynamicObject calViewDy,
        DynamicObjectCollection entryEntity) {
        DynamicObject share = calShareViewHelper.generateEmptyDynamicObject();
        share.set("id", calViewDy.getPkValue());
        for (String field : new String[] {"number", "name", "description", "calrule", "calrulev", "owner", "operation"}) {
            share.set(field, calViewDy.get(field));
        }
        share.set("copynumber", 0);
        share.set("isshare", "1");
        share.set("isdefault", "0");
        share.set("issysdefault", "0");
        share.set("creator", currentUserId());
        share.set("createtime", new Date());
        DynamicObjectCollection shareEntry = share.getDynamicObjectCollection(ENTRY);
        DynamicObjectCollection source = entryEntity != null ? entryEntity : calViewDy.getDynamicObjectCollection(ENTRY);
        for (DynamicObject column : source) {
            initEntryComonInfo(shareEntry, column, calShareViewHelper.generateEmptyEntryDynamicObject(ENTRY));
        }
        calViewDy.set("isshare", "1");
        return share;
    }

    /** Shares the scheme shown on a form: the share row is saved and the stored scheme marked shared. */
    public void setCalViewToShare(DynamicObject dataEntity, DynamicObjectCollection entryEntity) {
        SWCDataServiceHelper shareHelper = new SWCDataServiceHelper("hsas_calshareview");
        DynamicObject share = setShareViewInfo(shareHelper, dataEntity, entryEntity);
        shareHelper.saveOne(share);
        SWCDataServiceHelper viewHelper = new SWCDataServiceHelper(CALSCHEME_VIEW);
        DynamicObject stored = viewHelper.queryOne(dataEntity.getPkValue());
        if (stored != null) {
            stored.set("isshare", "1");
            viewHelper.updateOne(stored);
        }
        logger.info("scheme " + dataEntity.getPkValue() + " shared");
    }

    /** Copies one column row's settings into a new row and adds it at the end of the collection. */
    public void initEntryComonInfo(DynamicObjectCollection target, DynamicObject source, DynamicObject newRow) {
        for (String field : new String[] {"fieldkey", "fieldname", "isfreezecolumn", "columnwidth", "sort", "sortpriority",
            "isdisplay", "calcolor", SALARYITEM}) {
            newRow.set(field, source.get(field));
        }
        newRow.set("seq", target.size() + 1);
        target.add(newRow);
    }

    /** A new salary item column: shown, unfrozen, 120 wide, unsorted, in the given colour, after size rows. */
    public void initSalaryItemEntryInfo(Long colorId, DynamicObject newRow, Long salaryItemId, int size) {
        newRow.set("fieldkey", SALARYITEM);
        newRow.set(SALARYITEM, BusinessDataServiceHelper.loadSingle(salaryItemId, "hsbs_salaryitem"));
        newRow.set("calcolor", BusinessDataServiceHelper.loadSingle(colorId, "hsas_calcolor"));
        newRow.set("isfreezecolumn", 0);
        newRow.set("columnwidth", 120);
        newRow.set("sort", "0");
        newRow.set("sortpriority", "0");
        newRow.set("isdisplay", 1);
        newRow.set("seq", size + 1);
    }

    /** The header of a personal scheme copied from a shared one: the current rule and version, not default. */
    public void initShareViewInfo(DynamicObject calView, Long calRuleId, Long calRuleVId, long userId) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(calRuleId, "hsas_calrule");
        DynamicObject ruleV = BusinessDataServiceHelper.loadSingle(calRuleVId, "hsas_calrulehis");
        calView.set("calrule", rule != null ? rule : calRuleId);
        calView.set("calrulev", ruleV != null ? ruleV : calRuleVId);
        calView.set("isdefault", "0");
        calView.set("issysdefault", "0");
        calView.set("status", "C");
        calView.set("enable", "1");
        calView.set("creator", userId);
        calView.set("createtime", new Date());
    }

    /** The calculation rule of the list's payroll task (custom param payrolltaskdataid); 0 when none. */
    public Long getCalRuleId(kd.bos.form.IFormView view) {
        kd.bos.dataentity.entity.DynamicObject task = task(view);
        return task == null ? 0L : task.getLong("calrule.id");
    }

    /** The calculation rule version of the list's payroll task; 0 when none. */
    public Long getCalRuleVId(kd.bos.form.IFormView view) {
        kd.bos.dataentity.entity.DynamicObject task = task(view);
        return task == null ? 0L : task.getLong("calrulev.id");
    }

    private kd.bos.dataentity.entity.DynamicObject task(kd.bos.form.IFormView view) {
        // the list's own task, else the task of the nearest opener (calTaskId of the display-scheme forms)
        return getCalTask(view);
    }

    /**
     * 保存计算规则的系统视图：视图列为规则分录中的薪酬项目，同一规则的系统视图只保留一份
     */
    public void saveCalRuleSysView(kd.bos.dataentity.entity.DynamicObject calRule) {
        kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper helper = new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_calschemeview");
        helper.deleteByFilter(new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("calrule.id", "=", calRule.getPkValue()),
            new kd.bos.orm.query.QFilter("issystem", "=", "1")});
        kd.bos.dataentity.entity.DynamicObject view = helper.generateEmptyDynamicObject();
        view.set("calrule", calRule);
        view.set("issystem", "1");
        kd.bos.dataentity.entity.DynamicObjectCollection entry = view.getDynamicObjectCollection(ENTRY);
        for (kd.bos.dataentity.entity.DynamicObject item : calRule.getDynamicObjectCollection("calruleitementry")) {
            kd.bos.dataentity.entity.DynamicObject row = new kd.bos.dataentity.entity.DynamicObject(entry.getDynamicObjectType());
            row.set("salaryitem", item.get("salaryitem"));
            entry.add(row);
        }
        helper.saveOne(view);
    }
}
