/*
 * Drives a paged list of calculation result cover data on the virtual entity
 * "hsas_caltablevirtual", with its grid, filter and toolbar logic built on the base
 * calculation-table list plugin. initialize registers "entryentity" as a custom control, and
 * onGetControl answers it with an HSASEntryGrid whose bind callback is entryGridBindData. That
 * callback clamps the page index, fetches one page of rows, sends them to the client, applies
 * currency formatting and locks rows. The filter container gets one column per non-amount grid
 * item, and organization F7 pickers are limited by permission. Toolbar operations switch the
 * "isShowNotCover" show parameter, and pageRelease clears the caches keyed by this page's id.
 */
package kd.swc.hsas.formplugin.web.cal;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.cal.helper.CalSchemeViewHelper;
import kd.swc.hsas.business.cal.helper.HSASCalListHelper;
import kd.swc.hsas.business.cal.service.HSASCalListService;
import kd.swc.hsas.common.dto.HSASPager;
import kd.swc.hsas.formplugin.web.control.HSASEntryGrid;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.SWCShowType;

import org.apache.commons.collections.MapUtils;

public class HSASCalResultCoverDataList extends AbstractHSASCalTableListBasePlugin implements EntryGridBindDataListener, FilterContainerInitListener, BeforeFilterF7SelectListener {

    private static final String BAR_SHOWNOTCOVERDATA = "bar_shownotcoverdata";
    private static final String BAR_HIDENOTCOVERDATA = "bar_hidenotcoverdata";

    /**
     * Handed out by onGetControl for "entryentity", so grid binding on this form runs through this
     * plugin's entryGridBindData instead of the default grid.
     */
    protected HSASEntryGrid entryGrid = new HSASEntryGrid();

    @Override
    public void initialize() {
        super.initialize();
        // Registering "entryentity" as a custom control makes the view ask onGetControl for that
        // key, which is where the HSASEntryGrid is substituted.
        this.getView().addCustomControls(new String[]{"entryentity"});

        FilterContainer filterContainer = (FilterContainer) this.getControl("filtercontainerap");
        if (null != filterContainer) {
            filterContainer.addFilterContainerInitListener(this);
            // 组织、管理组织F7按权限过滤
            filterContainer.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addSearchListener();
    }

    /**
     * Points the filter container at the virtual entity and this plugin's entity type; every
     * search click calls rebuildGrid with 1 as its second argument, where afterBindData and the
     * toolbar operations pass -1.
     */
    private void addSearchListener() {
        FilterContainer filterContainer = (FilterContainer) this.getControl("filtercontainerap");
        filterContainer.setBillFormId("hsas_caltablevirtual");
        filterContainer.setEntityId("hsas_caltablevirtual");
        filterContainer.setEntityType(getEntityType());
        filterContainer.setTitle(new LocaleString());
        filterContainer.addSearchClickListener(searchClickEvent -> rebuildGrid(true, 1));
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Supplies the same entity type the filter container is given, so the form model and the
        // filter describe the same fields.
        e.setNewEntityType(this.getEntityType());
    }

    @Override
    public void beforeBindData(EventObject e) {
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        filterContainer.setBillFormId("hsas_caltablevirtual");
        filterContainer.setEntityId("hsas_caltablevirtual");
        filterContainer.setEntityType(getEntityType());
        // Repeats the registerListener setup, but here the title becomes the caption of this form
        // from cached form metadata instead of an empty LocaleString.
        filterContainer.setTitle(new LocaleString(FormMetadataCache.getFormConfig(this.getView().getFormShowParameter().getFormId()).getCaption().getLocaleValue()));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        long st = System.currentTimeMillis();
        rebuildGrid(false, -1);
        long ed = System.currentTimeMillis();
        logger.info("-----------------------------");
        logger.info("rebuidGrid time:" + (ed - st));
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        if ("entryentity".equals(key)) {
            this.entryGrid.setView(this.getView());
            this.entryGrid.setEntryKey("entryentity");
            this.entryGrid.setKey("entryentity");
            // onGetControl can run many times for one key, so the plugin is added as a bind
            // listener only while the grid has none, which keeps entryGridBindData from firing
            // more than once per bind.
            if (this.entryGrid.getBindDataListeners() == null || this.entryGrid.getBindDataListeners().isEmpty()) {
                this.entryGrid.addDataBindListener(this);
            }

            e.setControl(this.entryGrid);
        }

    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Builds one grid page: the scheme view map and the grid item settings (both looked up by
        // task and page id) are passed with the pager to getGridPageData, and the same pager and
        // data then go to doLock.
        this.clearChangeData();
        final HSASCalListHelper helper = new HSASCalListHelper();
        Long calTaskId = this.getCalTaskId();
        CalSchemeViewHelper calViewHelper = new CalSchemeViewHelper();
        Long calRuleId = calViewHelper.getCalRuleId(this.getView());
        Long calRuleVId = calViewHelper.getCalRuleVId(this.getView());
        // Read from the form's custom parameters; it can be null when the opener did not pass it.
        Long viewselectId = (Long) this.getView().getFormShowParameter().getCustomParam("viewselectId");
        Map<String, DynamicObject> calSchemeViewMap = helper.getCalSchemeViewMap(calRuleId, viewselectId, calRuleVId);
        // 获取表项的已设置数据
        Map<String, Map<String, Object>> gridItemInfo = helper.getGridItemInfo(this.getCalTaskId(), this.getView().getPageId());

        // 获取当前分页信息
        EntryGrid grid = (EntryGrid) this.getView().getControl("entryentity");
        AbstractGrid.GridState gridState = grid.getEntryState();
        int currentPageIndex = gridState.getCurrentPageIndex();
        int pageRows = gridState.getPageRows();
        // 兼容 currentPageIndex = 0
        if (currentPageIndex <= 0) {
            currentPageIndex = 1;
        }
        // 获取总数据条数
        int count = this.getDataCount();
        // 获取当前数据总页数
        int pageCount = 0;
        // Ceiling division for the page count, e.g. 45 rows at 20 per page: 45 % 20 = 5, so 45 /
        // 20 + 1 = 3 pages; 40 rows give exactly 2.
        if (count % pageRows == 0) {
            pageCount = count / pageRows;
        } else {
            pageCount = (count / pageRows) + 1;
        }
        // 页码超出时，跳转至最后一页
        if (pageCount < currentPageIndex) {
            // A page past the end moves to the last page, e.g. index 5 with 3 pages shows page 3;
            // with no rows pageCount is 0, so the index becomes 0.
            currentPageIndex = pageCount;
        }

        // Writes the clamped index back so the grid state matches the page actually fetched.
        gridState.setCurrentPageIndex(currentPageIndex);
        // 置入翻页信息
        HSASPager pager = new HSASPager(pageRows, currentPageIndex);
        // 获取分页数据
        Map<String, Object> data = this.getGridPageData(pager, count, pageCount, gridItemInfo, calSchemeViewMap);
        IClientViewProxy clientViewProxy = this.getClientService();
        // Rows go straight to the client as the entry's "data" property rather than through the
        // data model.
        clientViewProxy.setEntryProperty("entryentity", "data", data);
        // 设置币别
        logger.info("step3-->currency");
        HSASCalListService service = new HSASCalListService();
        // Currency formatting is applied after the rows are set, using the calculation task id
        // read at the start.
        service.setCurrencyFormat(clientViewProxy, calTaskId, "entryentity", this.getView());
        // 锁住行
        logger.info("step4-->lock");
        this.doLock(pager, data);
    }

    @Override
    public void filterContainerInit(FilterContainerInitEvent event) {
        // 动态创建过滤字段
        long taskId = getCalTaskId();
        String pageId = getView().getPageId();
        final HSASCalListHelper helper = new HSASCalListHelper();
        Map<String, Map<String, Object>> itemMap = helper.getGridItemInfo(taskId, pageId);
        for (Map.Entry<String, Map<String, Object>> itemEntry : itemMap.entrySet()) {
            if (SWCShowType.AMOUNT.getCode().equals(MapUtils.getString(itemEntry.getValue(), "showType"))) {
                // 不处理金额列
                continue;
            }
            String columnKey = itemEntry.getKey().replace('.', '_');
            // 增加查询过滤字段
            SchemeFilterColumn filterColumn = new SchemeFilterColumn(columnKey);
            event.addFilterColumn(filterColumn);

        }
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        // Organization pickers are narrowed to the organizations allowed for "hsas_caltablelist",
        // unless the user holds all-organization permission; administrative organization pickers
        // are always narrowed to the set returned for the same permission item.
        switch (event.getFieldName()) {
            case "org.id":
            case "org.name": {
                // 组织权限范围
                HasPermOrgResult permOrgResult = SWCPermissionServiceHelper.getPermOrgs("/UHMBBGZQ65X", "hsas_caltablelist");
                if (!permOrgResult.hasAllOrgPerm()) {
                    QFilter filter = new QFilter("id", "in", permOrgResult.getHasPermOrgs());
                    event.addCustomQFilter(filter);
                }
                break;
            }
            case "adminorg.id":
            case "adminorg.name": {
                // 管理组织权限范围
                Set<Long> adminIds = SWCPermissionServiceHelper.getAdminOrgSetByPermItem("/UHMBBGZQ65X", "hsas_caltablelist");
                QFilter filter = new QFilter("id", "in", adminIds);
                event.addCustomQFilter(filter);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String opKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // A missing result ends handling; only successful operations trigger a refresh or a
        // toggle.
        if (operationResult == null) {
            return;
        }
        if (operationResult != null && operationResult.isSuccess()) {
            switch (opKey) {
                case "donothing_refresh":
                    rebuildGridShowLoading(true, -1);
                    break;
                case "donothing_shownotcoverdata":
                    showNotCoverData();
                    break;
                case "donothing_hidenotcoverdata":
                    hideNotCoverData();
                    break;
                default:
                    break;
            }
        }
    }

    private void showNotCoverData() {
        // The flag is stored in the show parameters and cached so it persists for later rebuilds;
        // the two toolbar buttons are swapped so only the opposite action is visible, then the
        // grid is rebuilt.
        this.getView().getFormShowParameter().setCustomParam("isShowNotCover", Boolean.TRUE);
        this.getView().cacheFormShowParameter();
        this.getView().setVisible(Boolean.FALSE, new String[]{"bar_shownotcoverdata"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"bar_hidenotcoverdata"});
        this.rebuildGrid(true, -1);
    }

    private void hideNotCoverData() {
        // Mirror of showNotCoverData: clears the flag, shows the "show" button, hides the "hide"
        // button and rebuilds.
        this.getView().getFormShowParameter().setCustomParam("isShowNotCover", Boolean.FALSE);
        this.getView().cacheFormShowParameter();
        this.getView().setVisible(Boolean.TRUE, new String[]{"bar_shownotcoverdata"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"bar_hidenotcoverdata"});
        this.rebuildGrid(true, -1);
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // 释放缓存
        String pageId = this.getView().getPageId();
        HSASCalListService calListService = new HSASCalListService();
        calListService.clearCalIdMap(pageId);
        calListService.clearCurrencyList(pageId);
        calListService.clearCalInfoMap(pageId);
        calListService.clearItemProrMap(pageId);
        final HSASCalListHelper helper = new HSASCalListHelper();
        // 清除表项缓存
        helper.clearPageGridItemCache(getCalTaskId(), this.getView().getPageId());
    }
}
