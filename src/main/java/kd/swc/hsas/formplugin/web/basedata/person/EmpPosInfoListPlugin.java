/*
 * Customizes the list of one person's position records, where the person comes from the "personid"
 * custom parameter of the opening form. Rows are restricted to that person and, for non-super
 * users, to permitted admin orgs, and column values are reformatted for display. Toolbar buttons
 * and the operation column are hidden in two stages: in beforeBindData according to the person's
 * data source, and in beforeCreateListColumns according to custom parameters and the person's
 * status. Edit, delete and export are checked in beforeDoOperation, while new and check-history
 * open their forms in afterDoOperation. Child forms close back into closedCallBack, which, like a
 * successful delete, refreshes this list and the preview view whose page id sits in the parent's
 * page cache.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListOperationColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.person.PersonSalaryParamCheckHelper;
import kd.swc.hsbp.business.dto.checkresult.CheckResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class EmpPosInfoListPlugin extends AbstractListPlugin{
    
    private static final String SERVICE_LENGTH = "servicelength";
    
    private static final String TBL_NEW = "tblnew";
    
    private static final String TBL_CHECK_HIS = "tblcheckhis";
    
    private static final String TXT_IS_PRIMARY = "isprimarytxt";
    
    private static final String TXT_POS_END_DATE = "posenddatecard";
    
    private static final String OP_NEW = "donothing_addnew";
    
    private static final String OP_CHECK_HIS = "donothing_checkhis";
    
    private static final String OP_EDIT = "listedit";
    
    private static final String OP_DELETE = "delete";
    
    private static final String OP_EXPORT_SELECTFIELDS = "exportlistbyselectfields";

    @Override
    public void beforeBindData(EventObject e) {
        //页面初始化事件
        checkSalaryParam();
        
    }
    
    /**
     * 员工数据来源不是 salarynewperson 时，隐藏新增按钮和删除操作
     */
    private void checkSalaryParam() {
        // Modification is allowed only when the data source resolved for the person id names the
        // entity "salarynewperson"; any other name, including one from a missing person id, takes
        // the hiding branch below.
        boolean isAllowModify = "salarynewperson"
            .equals(PersonSalaryParamCheckHelper.getDataSourceEntityName(PersonSalaryParamCheckHelper.getDataSourceByPersonId((String) this.getView().getFormShowParameter().getCustomParam("personid"))));
        if (!isAllowModify) {
            this.getView().setVisible(false, TBL_NEW);

            // The delete label is collapsed on the client by clearing its text and zeroing margin,
            // padding and width, so it leaves no gap rather than just showing empty.
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            proxy.setFieldProperty("lbldel", "text", "");
            proxy.setFieldProperty("lbldel", "m", "0px");
            proxy.setFieldProperty("lbldel", "b", "");
            proxy.setFieldProperty("lbldel", "p", "0px");
            proxy.setFieldProperty("lbldel", "w", "0px");
            
            // 不能删除
            ListOperationColumn opColunm = getControl("listoperationcolumnap");
            // When the operation column control is absent there are no row delete items left to
            // hide, so the method ends here.
            if (opColunm == null) {
                return;
            }
            List<OperationColItem> opColunmItems = opColunm.getOperationColItems();
            for (OperationColItem item : opColunmItems) {
                // Both delete keys are matched so the item is hidden whichever of the two the
                // column uses.
                if ("dodelete".equals(item.getOperationKey()) || "delete".equals(item.getOperationKey())) {
                    item.setVisible(false);
                }
            }

        }
    }
    
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args){
        // When the custom parameters already request hidden buttons, the person status lookup
        // below is skipped.
        boolean isVanish = vanishButtonBasedOnCustomParam(args);
        if(!isVanish){
            String personId = (String) getView().getFormShowParameter().getCustomParam("personid");
            if (!SWCStringUtils.isEmpty(personId)) {
                SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_person");
                QFilter qFilter = new QFilter("id", "=", personId);
                DynamicObject personDyobj = serviceHelper.queryOne("status", new QFilter[]{qFilter});
                if(null != personDyobj){
                    String status = personDyobj.getString("status");
                    
                    // Status "B" hides the same buttons and the operation column as the vanish
                    // parameters do; status "A" hides only the check-history toolbar; any other
                    // status or a missing person row leaves everything shown.
                    if (SWCStringUtils.equals(status, "B")){
                        vanishButton(args);
                    }else if (SWCStringUtils.equals(status, "A")){
                        this.getView().setVisible(false, TBL_CHECK_HIS);
                    }
                }
            }
        }
    }
    
    private boolean vanishButtonBasedOnCustomParam(BeforeCreateListColumnsArgs args){
        // Either a non-null "vanishbtn" parameter or a non-empty "userid" parameter is enough to
        // trigger hiding; only when both are absent does it return false.
        Object vanishBtn = this.getView().getFormShowParameter().getCustomParam("vanishbtn");
        String mutexUserId = (String) this.getView().getFormShowParameter().getCustomParam("userid");
        if(null == vanishBtn && SWCStringUtils.isEmpty(mutexUserId)){
            return false;
        }
        vanishButton(args);
        return true;
    }
    
    /**
     * 隐藏工具栏按钮、“编辑” “删除”title文字及操作列
     * @param args
     */
    private void vanishButton(BeforeCreateListColumnsArgs args){
        // "export" is hidden together with the new and check-history toolbars, so a list opened in
        // this mode is read-only.
        this.getView().setVisible(false, TBL_NEW, TBL_CHECK_HIS, "export");
        
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.setFieldProperty("lbledit", "text", "");
        proxy.setFieldProperty("lbldel", "text", "");
        
        
        List<IListColumn> cols = args.getListColumns();
        // 移除“编辑” “删除”所在的操作列
        int removeIdex = -1;
        // The loop keeps the index of the last column whose key matches, and only that one column
        // is removed afterwards, which keeps the indexes valid during the scan.
        for(int i = 0, size = cols.size(); i < size; i++){
            if(SWCStringUtils.equals(cols.get(i).getListFieldKey(), "listoperationcolumnap")){
                removeIdex = i;
            }
        }
        if(removeIdex != -1){
            cols.remove(removeIdex);
        }
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String personId = (String) this.getView().getFormShowParameter().getCustomParam("personid");
        
        //新增、删除任职信息前校验
        if("donothing_addnew".equals(formOperate.getOperateKey()) || "delete".equals(formOperate.getOperateKey())){
            // For new and delete the salary parameter check runs before the permission checks in
            // the switch below. A failed check cancels the operation, shows its message and
            // refreshes the parent form so it reflects the current state.
            CheckResult checkResult = PersonSalaryParamCheckHelper.getCheckResult(personId);
            if(!checkResult.isPass()){//不通过
                this.getView().showTipNotification(checkResult.getMessage());
                args.setCancel(true);
                
                //刷新父页面
                IFormView parentView = this.getView().getParentView();
                parentView.invokeOperation("refresh");
                getView().sendFormAction(parentView);
            }
        }
        
        switch (formOperate.getOperateKey()) {
            case OP_EDIT:
                // The edit permission is checked against the hsas_empposinfo entity. When granted,
                // the focused row is re-read so that a record deleted by someone else produces an
                // error instead of opening an empty form.
                boolean hasPermEdit = checkPermission("0=KX5+QZ1JI/", ResManager.loadKDString("编辑任职", "EmpPosInfoListPlugin_0", "swc-hsas-formplugin", new Object[0]), "hsas_empposinfo");
                if (hasPermEdit) {
                    IListView listview = (IListView) this.getView();
                    Object empPosInfoId = listview.getFocusRowPkId();
                    SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_empposinfo");
                    DynamicObject empPosInfoDyobj = helper.queryOne("status", empPosInfoId);
                    //数据可能已被删除，此时编辑需要弹出提示
                    if (null != empPosInfoDyobj) {
                        FormShowParameter showParameter = new FormShowParameter();
                        showParameter.setFormId("hsas_empposinfo_view");
                        showParameter.setStatus(OperationStatus.VIEW);
                        // The close callback routes the child form's return value to
                        // closedCallBack, where a true value triggers the refresh.
                        showParameter.setCloseCallBack(new CloseCallBack(this, ""));
                        OpenStyle openStyle = showParameter.getOpenStyle();
                        openStyle.setShowType(ShowType.Modal);
                        
                        // The child view form receives the record id, its current status and the
                        // person id, so it can load and judge the record without querying this
                        // list.
                        showParameter.setCustomParam("empposinfoid", empPosInfoId);
                        showParameter.setCustomParam("status", empPosInfoDyobj.getString("status"));
                        showParameter.setCustomParam("personid", personId);
                        this.getView().showForm(showParameter);
                    }else {
                        args.setCancel(true);
                        String content = ResManager.loadKDString("操作失败，数据可能已经被别人删除了！", "EmpPosInfoListPlugin_1",
                            "swc-hsas-formplugin", new Object[0]);
                        this.getView().showErrorNotification(content);
                    }
                } else {
                    this.getView().showErrorNotification(SWCPermissionServiceHelper
                            .getNoPermTips(ResManager.loadKDString("编辑任职", "EmpPosInfoListPlugin_0", "swc-hsas-formplugin", new Object[0])));
                }
                break;
            case OP_DELETE:
                boolean hasPermDelete = checkPermission("0=KX5+RE6MGL", ResManager.loadKDString("删除任职", "EmpPosInfoListPlugin_2", "swc-hsas-formplugin", new Object[0]), "hsas_empposinfo");
                if (hasPermDelete) {
                    IListView view = (IListView) this.getView();
                    Object focusId = view.getFocusRowPkId();
                    // Deletion is narrowed to the focused row only. For example, with three rows
                    // ticked and the cursor on the second, only the second row's primary key
                    // passes the filter and is deleted.
                    ListSelectedRowCollection coll = view.getSelectedRows();
                	args.setListSelectedData(coll
                			.stream()
                			.filter(list -> {//选中的行为焦点
                				return focusId.equals(list.getPrimaryKeyValue());
                			})
                			.collect(Collectors.toCollection(ListSelectedRowCollection::new)));
                } else {
                    args.setCancel(true);
                    this.getView().showErrorNotification(SWCPermissionServiceHelper.getNoPermTips(ResManager.loadKDString("删除任职", "EmpPosInfoListPlugin_2", "swc-hsas-formplugin", new Object[0])));
                }
                break;
            case OP_EXPORT_SELECTFIELDS:
                boolean hasPermExport = checkPermission("4730fc9f000004ae", ResManager.loadKDString("引出", "EmpPosInfoListPlugin_3", "swc-hsas-formplugin", new Object[0]), "hsas_person");
                if (hasPermExport) {
                    IListView view = (IListView) getView();
                    // With permission granted the selection is cleared before the export runs.
                    view.clearSelection();
                } else {
                    this.getView().showErrorNotification(SWCPermissionServiceHelper.getNoPermTips(ResManager.loadKDString("引出", "EmpPosInfoListPlugin_3", "swc-hsas-formplugin", new Object[0])));
                    args.setCancel(true);
                }
            default:
                break;
        }
    }
    
    @Override
    public void setFilter(SetFilterEvent e) {
        String personId = (String)this.getView().getFormShowParameter().getCustomParam("personid");
        List<QFilter> qFilters = e.getQFilters();
        // Without a person id no person filter is added, so only the permission filter restricts
        // the rows.
        if (!SWCStringUtils.isEmpty(personId)) {
            qFilters.add(new QFilter("person.id", "=", personId));
        }
        
        // HR权限机制
        if (SWCPermissionServiceHelper.isSuperUser()) {
            // 超级用户
        }else{
            // 按管理组织字段adminorg判断权限
            Set<Long> hrPermOrgIds = SWCPermissionServiceHelper.getAdminOrgSetByPermItem("/UHMBBGZQ65X", "hsas_empposinfo", "47150e89000000ac", Boolean.FALSE);
            qFilters.add(new QFilter("adminorg.id", "in", hrPermOrgIds));
        }
        
        //按主任职降序、开始任职日期降序排列
        e.setOrderBy("isprimary desc,posstartdate desc");
    }
    
    @Override
    public void packageData(PackageDataEvent e){
        super.packageData(e);
        
        ColumnDesc columnDesc = (ColumnDesc)e.getSource();
        String fieldKey = columnDesc.getFieldKey();
        // Each column value is formatted by its field key, and any key not listed falls back to
        // the default handling.
        switch(fieldKey){
            /*单独为时间间段显示自定义*/
            case SERVICE_LENGTH:
                serviceLengthPackageDate(e);
                break;
            /*去除0，1，转化为中文*/
            case TXT_IS_PRIMARY:
                isPrimaryTxtPackageData(e);
                break;
            case TXT_POS_END_DATE:
                posEndDateTxtPackageData(e);
                break;
            default:
                defaultPackageData(e);
        }
        
        
    }
    
    private void defaultPackageData(PackageDataEvent e){
        // A multi-valued format value is reduced to its first element before the null test; only a
        // null value is replaced with the localized "none" text, and other values are kept as they
        // are.
        Object value = e.getFormatValue();
        if(value instanceof Object[]){
            value= ((Object[])value)[0];
        }
        if(null == value){
            e.setFormatValue(ResManager.loadKDString("无", "EmpPosInfoListPlugin_7", "swc-hsas-formplugin", new Object[0]));
        }
    }
    
    private void posEndDateTxtPackageData(PackageDataEvent e){
        DynamicObject empPosInfo = (DynamicObject)e.getRowData();
        // The record is only reformatted when its row data carries posenddate. A missing end date
        // means the position is still held and shows the localized "now" text; otherwise the date
        // is shown in year/month/day form.
        if(empPosInfo.getDataEntityType().getProperties().containsKey("posenddate")){
            //如果任职结束日期为空，显示为“今”
            Date posEndDate = empPosInfo.getDate("posenddate");
            if(null == posEndDate){
                e.setFormatValue(ResManager.loadKDString("今", "EmpPosInfoListPlugin_6", "swc-hsas-formplugin", new Object[0]));
            }else{
                e.setFormatValue(SWCDateTimeUtils.format(posEndDate, "yyyy/MM/dd"));
            }
        }
    }
    
    private void isPrimaryTxtPackageData(PackageDataEvent e){
        DynamicObject empPosInfo = (DynamicObject)e.getRowData();
        // The boolean isprimary is shown as localized yes/no text instead of the raw true/false
        // value.
        if(empPosInfo.getDataEntityType().getProperties().containsKey("isprimary")){
            if(e.getRowData().getBoolean("isprimary")){
                e.setFormatValue( ResManager.loadKDString("是", "EmpPosInfoListPlugin_12", "swc-hsas-formplugin", new Object[0]));
            }else {
                e.setFormatValue( ResManager.loadKDString("否", "EmpPosInfoListPlugin_11", "swc-hsas-formplugin", new Object[0]));
            }
        }
    }
    
    private void serviceLengthPackageDate(PackageDataEvent e){
        DynamicObject empPosInfo = (DynamicObject)e.getRowData();
        if(null != empPosInfo){
            DataEntityPropertyCollection props = empPosInfo.getDataEntityType().getProperties();
            // Service length is whole years between the start and the end date. An open position,
            // which has no end date, is measured up to the current date. The result is suffixed
            // with the localized year unit.
            if(props.contains("posenddate") || props.containsKey("posstartdate")){
                Date posEndDate = empPosInfo.getDate("posenddate");
                //任职结束时间为空时，取值为当前日期
                if(null != posEndDate){
                    int yearDistance = getYearDistance(empPosInfo.getDate("posstartdate"), empPosInfo.getDate("posenddate"));
                    e.setFormatValue((yearDistance) + ResManager.loadKDString("年", "EmpPosInfoListPlugin_4", "swc-hsas-formplugin", new Object[0]));
                }else{
                    // 今天
                    int yearDistance = getYearDistance(empPosInfo.getDate("posstartdate"), new Date());
                    e.setFormatValue((yearDistance) + ResManager.loadKDString("年", "EmpPosInfoListPlugin_4", "swc-hsas-formplugin", new Object[0]));
                }
            }
        }
    }
    
    /**
     * Only the calendar years are subtracted and months and days are ignored. A start in December
     * of one year with an end in January of the next gives 1, while a start and end in the same
     * year gives 0. Negative differences are clamped to 0.
     */
    private int getYearDistance(Date posStartDate, Date posEndDate){
        int startYear = SWCDateTimeUtils.getYear(posStartDate);
        int endYear = 0;
        if(null != posEndDate){
            endYear = SWCDateTimeUtils.getYear(posEndDate);
        } else {
            endYear = SWCDateTimeUtils.getYear(new Date());
        }
        int yearDistance = endYear - startYear;
        return (yearDistance) > 0 ? (yearDistance) : 0 ;
    }
    
    private void showEmpPosInfoAndEntHisListView() {
        IFormView formView = this.getView();
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hsas_empposinfo_enthis");
        // The history list opens in a new main tab, pre-filtered to the same person id as this
        // list.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        String personId = (String) formView.getFormShowParameter().getCustomParam("personid");
        listFilterParameter.setFilter(new QFilter("person.id", "=", personId));
        formView.showForm(showParameter);
    }

    private void showPersonFormView() {        
        FormShowParameter showParameter = new FormShowParameter();
        // The add form opens modally in add-new status, and its close callback routes back to
        // closedCallBack so that a true return value refreshes this list.
        showParameter.setFormId("hsas_empposinfo_add");// 新增任职
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCloseCallBack(new CloseCallBack(this, ""));

        IFormView formView = this.getView();
        String personId = (String) formView.getFormShowParameter().getCustomParam("personid");
        showParameter.setCustomParam("personid", personId);
        formView.showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The add form and the edit form share this callback. Only a return value of Boolean true
        // triggers the refresh, and null or false leave the list as it is.
        Boolean refreshTag = (Boolean) closedCallBackEvent.getReturnData();
        if (null != refreshTag && refreshTag) {
            IFormView view = this.getView();

            // 刷新列表
            IFormView parentView = view.getParentView();
            // The parent view is captured first because the preview to refresh is looked up
            // through the parent's page cache.
            view.invokeOperation("refresh");
            
            //刷新预览页面
            refreshPreviewView(parentView, view);
            
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        switch (afterDoOperationEventArgs.getOperateKey()) {
            case OP_DELETE:
                // 删除成功后刷新列表、预览页面并提示
                if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    IFormView view = this.getView();
                    IFormView parentView = view.getParentView();
                    view.invokeOperation("refresh");
                    view.showSuccessNotification(ResManager.loadKDString("删除成功", "EmpPosInfoListPlugin_8", "swc-hsas-formplugin", new Object[0]));
                    refreshPreviewView(parentView, view);
                }
                break;
            // The new and check-history keys are do-nothing operations, so their real work happens
            // here, after the operation completes. The permission is checked first and a
            // no-permission tip is shown instead of opening the form.
            case OP_NEW:
                boolean hasNewPerm = checkPermission("0=KX5+RHU1BF", ResManager.loadKDString("新增任职", "EmpPosInfoListPlugin_9", "swc-hsas-formplugin", new Object[0]), "hsas_empposinfo");
                if (hasNewPerm) {
                    showPersonFormView();
                }else {
                    this.getView().showErrorNotification(SWCPermissionServiceHelper.getNoPermTips(ResManager.loadKDString("新增任职", "EmpPosInfoListPlugin_9", "swc-hsas-formplugin", new Object[0])));
                }
                break;
            case OP_CHECK_HIS:
                boolean hasCheckhisPerm = checkPermission("0=KX5+QZ1K6A", ResManager.loadKDString("查看历史", "EmpPosInfoListPlugin_10", "swc-hsas-formplugin", new Object[0]), "hsas_empposinfo");
                if (hasCheckhisPerm) {
                    showEmpPosInfoAndEntHisListView();
                }else {
                    this.getView().showErrorNotification(SWCPermissionServiceHelper.getNoPermTips(ResManager.loadKDString("查看历史", "EmpPosInfoListPlugin_10", "swc-hsas-formplugin", new Object[0])));
                }
                break;
            default:
                break;
        }
    }
    
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // Double-clicking a row is cancelled, so records open only through the edit operation and
        // its permission check.
        evt.setCancel(true);
    }
    
    /**
     * Looks up the permission of the current request's user id for the given permission item and
     * entity under the fixed app number "/UHMBBGZQ65X"; opName does not enter the lookup.
     */
    private boolean checkPermission(String permItemId, String opName, String entryName) {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        return SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X", entryName, permItemId);
    }
    
    /**
     * The preview page id is read from the parent's page cache under "personpreviewflex". That
     * view is re-rendered and its action is sent, so the client picks up the change along with
     * this list's refresh. Nothing happens when there is no parent view.
     */
    private void refreshPreviewView(IFormView parentView,IFormView view){
        if (null != parentView) {
            SWCPageCache pageCache = new SWCPageCache(parentView);
            String previewPageId = pageCache.get("personpreviewflex", String.class);
            IFormView previewView = (IFormView) parentView.getView(previewPageId);
            previewView.updateView();
            view.sendFormAction(previewView);
        }
    }

}
