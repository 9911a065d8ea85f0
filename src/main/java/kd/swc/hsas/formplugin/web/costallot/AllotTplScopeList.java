/*
 * Lists allocation template scope records and drives their enable and disable actions. Before each
 * page is packaged, it fills every row's organisation full-name column from one remote lookup for
 * the whole page. Clicks on the template number link and the "new" operation are redirected to the
 * hsas_allottplscopeset form. Enable and disable are checked row by row against each row's enable
 * value and against organisations that already have a template; rows that pass are written first,
 * then failures are reported. Filter hooks preset template defaults from a custom parameter and
 * narrow the template and organisation choices.
 */
package kd.swc.hsas.formplugin.web.costallot;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.costallot.AllotScopeHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCAdminOrgPermList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @类名: AllotTplScopeList
 * @说明: 费用分配模板适用范围-列表
 */
public class AllotTplScopeList extends SWCAdminOrgPermList {

    /**
     * Shared by the full-name lookup (service failures and missing names) and nothing else.
     */
    private static Log logger = LogFactory.getLog(AllotTplScopeList.class);
    /**
     * Reference property read from each page row to collect organisation ids for the full-name
     * lookup.
     */
    private static final String AMIND_ORG_ID = "adminorg.id";
    /**
     * Display column overwritten with the looked-up full name, or an empty string when none is
     * found.
     */
    private static final String ORG_FULLNAME = "adminorgfullname";

    /**
     * Registers the page listener only when the event source is a BillList, so other sources bind
     * unchanged. The listener runs on every page load, gathers all organisation ids of that page
     * and makes a single remote lookup before touching any row.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Object source = e.getSource();

        if (source instanceof BillList) {
            BillList billList = (BillList) e.getSource();
            billList.addBeforePackageDataListener(event -> {
                DynamicObjectCollection coll = event.getPageData();
                List<Long> adminOrgIdList = new ArrayList<>();
                for (DynamicObject dynamicObject : coll) {
                    adminOrgIdList.add(dynamicObject.getLong(AMIND_ORG_ID));
                }
                // One lookup per page rather than per row; the result is null if the service call
                // threw.
                Map<Long, String> orgIdFullNameMap = getOrgIdFullNameMap(adminOrgIdList);
                for (DynamicObject dynamicObject : coll) {
                    Long adminOrgId = dynamicObject.getLong(AMIND_ORG_ID);
                    // A null map (failed call) or a missing id both blank the column, so a stale
                    // name never stays on screen.
                    if (orgIdFullNameMap == null || orgIdFullNameMap.get(adminOrgId) == null) {
                        dynamicObject.set(ORG_FULLNAME, "");
                        logger.warn("组织编号为：" + adminOrgId + "\t未找到公司长名称！");
                        continue;
                    }
                    String oldOrgFullName = dynamicObject.getString(ORG_FULLNAME);
                    String orgFullName = orgIdFullNameMap.get(adminOrgId);
                    // The row is written only when the name differs, which leaves unchanged rows
                    // untouched.
                    if (!SWCStringUtils.equals(oldOrgFullName, orgFullName)) {
                        dynamicObject.set(ORG_FULLNAME, orgFullName);
                    }
                }
            });
        }
    }

    /**
     * 取得部门长名称的对应表
     *
     * @param adminOrgIdList 组织ID
     * @return orgIdFullNameMap 组织长名对应表
     */
    private Map<Long, String> getOrgIdFullNameMap(List<Long> adminOrgIdList) {
        Map<Long, String> orgIdFullNameMap = null;
        try {
            // Any exception is caught here and shown as a network error, and null is returned, so
            // callers must treat null as "no names" as the page listener does.
            orgIdFullNameMap = (Map<Long, String>) SWCMServiceUtils.invokeHRMPService("haos", "IHAOSService", "getFullNameByOrgIdList", new Object[]{adminOrgIdList});
        } catch (Exception exception) {
            logger.error("微服务调用异常", exception);
            getView().showErrorNotification(ResManager.loadKDString("网络异常，请稍后重试", "AllotTplScopeList_0", "swc-hsas-formplugin", new Object[0]));
        }
        return orgIdFullNameMap;
    }

    /**
     * Acts only when the list is not shown as the bos_listf7 picker and the clicked field is
     * allottpl_number. The default link action is cancelled and replaced by opening the
     * scope-setting form in view mode for the row's template.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        if (!SWCStringUtils.equals("bos_listf7", getView().getFormShowParameter().getFormId()) && SWCStringUtils.equals("allottpl_number", args.getHyperLinkClickEvent().getFieldName())) {
            args.setCancel(true);
            IListView view = (IListView) getView();
            ListSelectedRowCollection selectedRows = view.getSelectedRows();

            // Exactly one selected row is required, because the template id is taken from a single
            // record.
            if (selectedRows == null || selectedRows.size() == 0 || selectedRows.size() > 1) {
                getView().showErrorNotification(ResManager.loadKDString("请点击一条费用分配模板适用范围"
                        , "AllotTplScopeList_1", "swc-hsas-formplugin", new Object[0]));
                return;
            }

            Object[] allotTplScopeprimaryKey = selectedRows.getPrimaryKeyValues();
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_allottplscope");
            QFilter qFilter = new QFilter("id", "in", allotTplScopeprimaryKey);
            final String selectProperties = "allottpl";
            DynamicObject[] dynamicObjects = serviceHelper.query(selectProperties, new QFilter[]{qFilter});
            // An empty result means the record was removed after the list was loaded.
            if (SWCArrayUtils.isEmpty(dynamicObjects)) {
                getView().showErrorNotification(ResManager.loadKDString("数据已不存在，可能被其他人删除了"
                        , "AllotTplScopeList_2", "swc-hsas-formplugin", new Object[0]));
                return;
            }
            // Only the first record is used, which matches the single-row check above.
            Long primaryKeyValues = dynamicObjects[0].getLong("allottpl.id");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hsas_allottplscopeset");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("allotTplId", primaryKeyValues.toString());
            showParameter.setCustomParam("applyScopeOp", "view");
            getView().showForm(showParameter);

        }
    }

    /**
     * Enable and disable go through the status check and are cancelled when it reports failures.
     * "new" is always cancelled and replaced by opening the scope-setting form with no custom
     * parameters.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (SWCStringUtils.equals("disable", operateKey) || SWCStringUtils.equals("enable", operateKey)) {
            boolean isEnable = SWCStringUtils.equals("enable", operateKey);
            boolean checkFlag = this.checkAllotTplScopeStatus(isEnable);
            // Rows that passed were already written inside the check, so cancelling here only
            // stops the framework's own operation.
            if (checkFlag) {
                args.setCancel(true);
            }
        } else if (SWCStringUtils.equals("new", operateKey)) {
            args.setCancel(true);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hsas_allottplscopeset");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(showParameter);
        }
    }

    /**
     * Returns true when at least one selected row failed, after writing the passing rows and
     * showing the failures. Returns false when nothing is selected or every row passed, and the
     * caller then lets the operation continue.
     */
    private boolean checkAllotTplScopeStatus(boolean isEnable) {
        IListView view = (IListView) getView();
        ListSelectedRowCollection selectedRows = view.getSelectedRows();
        if (selectedRows == null || selectedRows.size() == 0) {
            getView().showErrorNotification(ResManager.loadKDString("请选择需要禁用的费用分配模板适用范围"
                    , "AllotTplScopeList_3", "swc-hsas-formplugin", new Object[0]));
            return false;
        } else {
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_allottplscope");
            QFilter qFilter = new QFilter("id", "in", primaryKeyValues);
            final String selectProperties = "status,enable,allottpl,adminorg";
            DynamicObject[] dynamicObjects = serviceHelper.query(selectProperties, new QFilter[]{qFilter});

            // Capacity hint only, for example 3 queried rows give 4.
            int estimatedSize = (dynamicObjects.length * 4) / 3;
            List<Long> adminorgIds = Lists.newArrayListWithExpectedSize(estimatedSize);

            for (DynamicObject obj : dynamicObjects) {
                adminorgIds.add(obj.getLong("adminorg.id"));
            }
            // Organisations with a non-null entry in this map block enabling, even for rows that
            // are otherwise eligible.
            Map<Long, Object> existedOrgMap = AllotScopeHelper.getExistedOrgMap(adminorgIds);

            int failListSize = (dynamicObjects.length * 4) / 3;
            List<String> failList = Lists.newArrayListWithExpectedSize(failListSize);
            Set<DynamicObject> failDyObjSet = new HashSet<>();
            DynamicObjectCollection updateCollection = new DynamicObjectCollection();
            for (DynamicObject dynamicObject : dynamicObjects) {
                Long adminorgId = dynamicObject.getLong("adminorg.id");
                String companyNumber = dynamicObject.getString("adminorg.number");
                String allotTplNumber = dynamicObject.getString("allottpl.number");
                String allotTplScopeEnable = dynamicObject.getString("enable");
                // For enabling, only enable value "2" is eligible. "0" gets message _11, and any
                // other value gets _12.
                if (isEnable) {
                    String failMessage = "";
                    if (!"2".equals(allotTplScopeEnable)) {
                        if ("0".equals(allotTplScopeEnable)) {
                            failMessage = String.format(ResManager.loadKDString("模板编码 （%s）公司编码（ %s）：已禁用的数据不允许启用，可重新添加数据再启用", "AllotTplScopeList_11", "swc-hsas-formplugin", new Object[0]), allotTplNumber, companyNumber);
                        } else {
                            failMessage = String.format(ResManager.loadKDString("模板编码 （%s） 公司编码（ %s）：已启用的数据不允许重复启用！", "AllotTplScopeList_12", "swc-hsas-formplugin", new Object[0]), allotTplNumber, companyNumber);
                        }
                        failList.add(failMessage);
                        failDyObjSet.add(dynamicObject);
                    } else if (existedOrgMap != null && existedOrgMap.get(adminorgId) != null) {
                        failMessage = String.format(ResManager.loadKDString("模板编码 （%s） 公司编码（ %s）：所选公司已有费用分配模板不允许启用！", "AllotTplScopeList_14", "swc-hsas-formplugin", new Object[0]), allotTplNumber, companyNumber);
                        failList.add(failMessage);
                        failDyObjSet.add(dynamicObject);
                    }
                } else if (!"1".equals(allotTplScopeEnable)) {
                    String failMessageX = "";
                    if ("0".equals(allotTplScopeEnable)) {
                        failMessageX = String.format(ResManager.loadKDString("模板编码 （%s） 公司编码（ %s）：已禁用的数据不允许重复禁用！", "AllotTplScopeList_7", "swc-hsas-formplugin", new Object[0]), allotTplNumber, companyNumber);
                    } else {
                        failMessageX = String.format(ResManager.loadKDString("模板编码 （%s） 公司编码（ %s）：状态为待启用不允许禁用", "AllotTplScopeList_8", "swc-hsas-formplugin", new Object[0]), allotTplNumber, companyNumber);
                    }
                    failList.add(failMessageX);
                    failDyObjSet.add(dynamicObject);
                }
                // A row that is not in the fail set gets "1" or "0" and is queued for one batch
                // update.
                if (!failDyObjSet.contains(dynamicObject)) {
                    dynamicObject.set("enable", isEnable ? "1" : "0");
                    updateCollection.add(dynamicObject);
                }
            }

            DynamicObject[] updateDyObjArr = new DynamicObject[updateCollection.size()];
            updateCollection.toArray(updateDyObjArr);
            // Called even when every row failed, in which case the array is empty.
            serviceHelper.update(updateDyObjArr);

            if (!failList.isEmpty()) {
                // The total is the selection size, not the number of queried rows. For example, 5
                // selected with 2 failures gives 3 successes.
                int total = selectedRows.size();
                // A single selection gets a plain notification, with no result form and no
                // refresh.
                if (total == 1) {
                    getView().showErrorNotification(failList.get(0));
                    return true;
                }
                int fail = failDyObjSet.size();
                int success = total - fail;
                String operateName = isEnable ? ResManager.loadKDString("启用", "AllotTplScopeList_13", "swc-hsas-formplugin", new Object[0]) : ResManager.loadKDString("禁用", "AllotTplScopeList_9", "swc-hsas-formplugin", new Object[0]);
                String message = String.format(ResManager.loadKDString("共%s条模板适用范围记录，%s条%s成功，%s条%s失败", "AllotTplScopeList_10", "swc-hsas-formplugin", new Object[0]), total, success, operateName, fail, operateName);
                FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(operateName, message, failList);
                getView().showForm(parameters);
                // Refreshes the list so the rows updated above show their new status next to the
                // result form.
                getView().invokeOperation("refresh");
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * When the allotTplIdList custom parameter is present, its values become the defaults of the
     * allottpl.name common filter. Every common column is cast to CommonFilterColumn.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();

        JSONArray allotTplArr = (JSONArray) this.getView().getFormShowParameter().getCustomParam("allotTplIdList");
        if (allotTplArr != null) {
            for (int i = 0; i < commonFilterColumns.size(); i++) {
                CommonFilterColumn filterColumn = (CommonFilterColumn) commonFilterColumns.get(i);
                String fieldName = filterColumn.getFieldName();
                if (SWCStringUtils.equals("allottpl.name", fieldName)) {
                    filterColumn.setDefaultValues(allotTplArr.toArray());
                }
            }
        }
    }

    /**
     * For the template-name filter, users without permission on all organisations are limited to
     * records whose createorg is among their permitted organisations for hsas_allottplscope.
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();

        switch (fieldName) {
            case "allottpl.name":
                List<QFilter> filters = args.getQFilters();
                HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(this.getAppId(), "hsas_allottplscope");
                if (!permOrgs.hasAllOrgPerm()) {
                    List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
                    QFilter mainOrgFilter = new QFilter("createorg", "in", hasPermOrgs);
                    filters.add(mainOrgFilter);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Organisation pickers in the filter, by id or by name, are limited to the ids from
     * getAllTreeOrgIds and exclude organisation type number 1040_S.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        switch (fieldName){
            case "adminorg.id":
            case "adminorg.name":
                List<QFilter> companyFilters = args.getQfilters();
                QFilter companyFilter = new QFilter("id", "in", getAllTreeOrgIds());
                companyFilter.and("adminorgtype.adminorgtypest.number", "!=", "1040_S");
                companyFilters.add(companyFilter);
                break;
            default:
                break;
        }
    }
}
