/*
 * Fills a salary file's sidebar with the list of the page named by "currentRelatePage". The list
 * is shown through the generic "hsbp_nosearch_list" form in the "flexlist" container, filtered to
 * the parent view's salary file. For pages other than "hsas_empposorgrel_enthis", the code runs an
 * existence query with the same filter and switches between that list and an empty page in
 * "flexempty". The embedded list's page id is kept in the page cache, so toolbar clicks can find
 * that view and run operations on it. Adding a post first checks two permissions, whether the file
 * is abandoned, and whether the person's payroll data can be changed; editing skips the last
 * check, and deleting only checks for abandonment.
 */
package kd.swc.hsas.formplugin.web.file.sidebar;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.file.SalaryFilePermissionHelper;
import kd.swc.hsas.business.person.PersonPermissionHelper;
import kd.swc.hsas.business.person.PersonSalaryParamCheckHelper;
import kd.swc.hsas.business.salaryfile.SalaryFileStatusHelper;
import kd.swc.hsbp.business.dto.checkresult.CheckResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Description 薪酬核算-薪酬档案，侧边栏插件
 */
public class SalaryFileSidePlugin extends AbstractFormPlugin {

    /**
     * Toolbar item keys handled in itemClick.
     */
    private static final String TBL_ADD_EMP_POS = "tbladdemppos";
    private static final String TBL_EDIT_EMP_POS = "tbleditemppos";
    private static final String TBL_VIEW_EMP_POS = "tblviewemppos";
    private static final String TBL_DELETE = "tbldelete";
    /**
     * Container keys; FLEX_LIST also serves as the page cache key for the embedded list's page id.
     */
    private static final String FLEX_LIST = "flexlist";
    private static final String FLEX_EMPTY = "flexempty";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Boolean isShowLogicDelete = (Boolean)this.getModel().getValue("isshowlogicdelete");
        if (null != isShowLogicDelete) {
            showFormView(isShowLogicDelete);
        }
    }

    /**
     * The list is always requested first. For "hsas_empposorgrel_enthis", the visibility of both
     * containers is left unchanged.
     */
    private void showFormView(boolean isShowLogicDelete) {
        String pageName = (String) this.getView().getFormShowParameter().getCustomParam("currentRelatePage");
        Object salaryFileObj = this.getView().getParentView().getModel().getValue("salaryfile");
        showTargetList(pageName, salaryFileObj, isShowLogicDelete);
        // 非任职单据时，按是否有数据切换显示列表页或空白页
        if (!SWCStringUtils.equals("hsas_empposorgrel_enthis", pageName)) {
            IFormView view = this.getView();
            // Only "hsas_salaryfilehis" gets a filter in this branch. Any other page name yields a
            // null filter, so isContainData returns false and the empty page is shown.
            if (isContainData(pageName, salaryFileObj, isShowLogicDelete)) {
                view.setVisible(false, FLEX_EMPTY);
                view.setVisible(true, FLEX_LIST);
            } else {
                showEmptyPage();
                view.setVisible(false, FLEX_LIST);
                view.setVisible(true, FLEX_EMPTY);
            }
        }
    }

    /**
     * Opens "hsas_emptypage" inside the FLEX_EMPTY container.
     */
    private void showEmptyPage() {
        IFormView view = this.getView();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_emptypage");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(FLEX_EMPTY);
        view.showForm(showParameter);
    }

    /**
     * Shows nothing when the page name is empty or the parent has no salary file. For page names
     * without a filter case, the list opens unfiltered.
     */
    private void showTargetList(String pageName, Object salaryFileObj, boolean isShowLogicDelete) {
        IFormView view = this.getView();
        if (!SWCStringUtils.isEmpty(pageName) && null != salaryFileObj) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey(FLEX_LIST);
            showParameter.setFormId("hsbp_nosearch_list");
            showParameter.setBillFormId(pageName);
            showParameter.setLookUp(false);
            showParameter.setCustomParam("nofilter", Boolean.TRUE);
            // 设置过滤条件
            QFilter qFilter = getListQFilter(pageName, salaryFileObj, isShowLogicDelete);
            if (null != qFilter) {
                ListFilterParameter filterParams = showParameter.getListFilterParameter();
                filterParams.setQFilters(Collections.singletonList(qFilter));
            }
            // The page id is cached before the list is shown; itemClick reads it back to find the
            // list view.
            SWCPageCache pageCache = new SWCPageCache(view);
            pageCache.put(FLEX_LIST, showParameter.getPageId());
            view.showForm(showParameter);

        }
    }

    private boolean isContainData(String pageName, Object salaryFileObj, boolean isShowLogicDelete) {
        boolean isContainData = false;
        // The guards also protect getListQFilter, whose switch on a null String would throw a
        // NullPointerException.
        QFilter qFilter = SWCStringUtils.isEmpty(pageName) || null == salaryFileObj ? null
            : getListQFilter(pageName, salaryFileObj, isShowLogicDelete);
        if (null != qFilter) {
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(pageName);
            isContainData = serviceHelper.isExists(new QFilter[] {qFilter});
        }
        return isContainData;
    }

    /**
     * Builds the filter for the two known page names and returns null for any other.
     * "hsas_salaryfilehis" filters on "bo", and "hsas_empposorgrel_enthis" filters on
     * "salaryfile". When deleted rows are hidden, rows with datastatus "-2" are excluded.
     */
    private QFilter getListQFilter(String pageName, Object salaryFileObj, boolean isShowLogicDelete) {
        QFilter qFilter = null;
        switch (pageName) {
            case "hsas_salaryfilehis":
                qFilter = new QFilter("bo", "=", ((DynamicObject) salaryFileObj).get("id"));
                if (!isShowLogicDelete) {
                    qFilter.and(new QFilter("datastatus", "!=", "-2"));
                }
                break;
            case "hsas_empposorgrel_enthis":
                qFilter = new QFilter("salaryfile", "=", ((DynamicObject) salaryFileObj).get("id"));
                if (!isShowLogicDelete) {
                    // For this page the status condition is on the entry entity's field, not on
                    // the header.
                    qFilter.and(new QFilter("entryentity.datastatus", "!=", "-2"));
                }
                break;
            default:
                break;
        }
        return qFilter;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        switch (e.getProperty().getName()) {
             case "isshowlogicdelete":
                 // Takes the new value from the first entry of the change set and rebuilds the
                 // whole sidebar.
                 showFormView((Boolean)e.getChangeSet()[0].getNewValue());
                 break;
              default:
                  break;
            }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    /**
     * When no list page id is cached or the list view can't be found, the click is ignored
     * entirely, including super.itemClick.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        IFormView view = this.getView();
        SWCPageCache pageCache = new SWCPageCache(view);
        String flexListId = pageCache.get(FLEX_LIST, String.class);
        if (!SWCStringUtils.isEmpty(flexListId)) {
            IFormView listView = view.getView(flexListId);
            long salaryFileId =
                this.getView().getParentView().getModel().getDataEntity().getDynamicObject("salaryfile").getLong("id");
            if (null != listView) {
                super.itemClick(evt);
                String itemKey = evt.getItemKey();
                switch (itemKey) {
                    case TBL_ADD_EMP_POS: {
                        // Only adding passes true, so only adding runs the check on the person's
                        // payroll data.
                        if (hasAddPerm()) {
                            // 若任职信息不能编辑，则不能“新增任职”
                            validateDataSourceStatusDoOperate(salaryFileId, "donothing_new", true,
                                listView);
                        }
                        break;
                    }
                    case TBL_EDIT_EMP_POS: {
                        if (hasEditPerm()) {
                            validateDataSourceStatusDoOperate(salaryFileId, "donothing_edit",
                                listView);
                        }
                        break;
                    }
                    // Viewing needs no permission or status check and runs the same
                    // "donothing_edit" operation as editing.
                    case TBL_VIEW_EMP_POS: {
                        listView.invokeOperation("donothing_edit");
                        // As in the other branches, the operation run on the list view is followed
                        // by sendFormAction on it.
                        view.sendFormAction(listView);
                        break;
                    }
                    case TBL_DELETE: {
                        validateDataSourceStatusDoOperate(salaryFileId, "donothing_delete", listView);
                        break;
                    }
                    case "tblrefresh":
                    	 // Refresh rebuilds the sidebar the same way data binding does.
                    	 Boolean isShowLogicDelete = (Boolean)this.getModel().getValue("isshowlogicdelete");
                         if (null != isShowLogicDelete) {
                             showFormView(isShowLogicDelete);
                         }
                 break;
                 default:
                     break;
                 }
      
            }
        }
    }
    
    // 编辑任职
    private boolean hasEditPerm() {
        // 需要【计薪人员任职信息】-[编辑任职]的权限
        if (!PersonPermissionHelper.hasEmpPosInfoPerm("0=KX5+QZ1JI/")) {
            // The first missing permission shows its own message and returns false, so the second
            // check only runs when the first passes.
            this.getView().showErrorNotification(ResManager.loadKDString("编辑任职需要“计薪人员任职信息”的“编辑任职”的功能权限。",
                "SalaryFileSidePlugin_6", "swc-hsas-formplugin", new Object[0]));
            return false;
        }

        // 需要【档案内任职信息】-[编辑任职]的权限
        if (!SalaryFilePermissionHelper.hasEmpPosOrgGelPerm("0=KX5+R0P+CV")) {
            this.getView().showErrorNotification(
                PersonPermissionHelper
                    .getNoPermTips(ResManager.loadKDString("档案内任职信息", "SalaryFileSidePlugin_2", "swc-hsas-formplugin", new Object[0]),
                        ResManager.loadKDString("编辑任职", "SalaryFileSidePlugin_5", "swc-hsas-formplugin", new Object[0])));
            return false;
        }

        return true;
    }

    // 新增任职
    private boolean hasAddPerm() {
        // 需要【计薪人员任职信息】-[新增任职]的权限
        if (!PersonPermissionHelper.hasEmpPosInfoPerm("0=KX5+RHU1BF")) {
            // Same two-step order as hasEditPerm, with the permission codes and messages for
            // adding.
            this.getView().showErrorNotification(ResManager.loadKDString("新增任职需要“计薪人员任职信息”的“新增任职”的功能权限。",
                "SalaryFileSidePlugin_4", "swc-hsas-formplugin", new Object[0]));
            return false;
        }

        // 需要【档案内任职信息】-[新增任职]的权限
        if (!SalaryFilePermissionHelper.hasEmpPosOrgGelPerm("0=KX5+R4ACX0")) {
            this.getView().showErrorNotification(
                PersonPermissionHelper
                    .getNoPermTips(ResManager.loadKDString("档案内任职信息", "SalaryFileSidePlugin_2", "swc-hsas-formplugin", new Object[0]),
                        ResManager.loadKDString("新增任职", "SalaryFileSidePlugin_3", "swc-hsas-formplugin", new Object[0])));
            return false;
        }

        return true;
    }

    /**
     * An abandoned salary file blocks every operation: a tip is shown on the parent, and the
     * parent's refresh runs instead. Otherwise the optional person check runs, and then the
     * requested operation is run on the list view.
     */
    private void validateDataSourceStatusDoOperate(long salaryFileId, String operateName, boolean needValidate,
        IFormView listView) {
        IFormView view = this.getView();
        if (SalaryFileStatusHelper.validateIsAbandonBySalaryFile(salaryFileId)) {
            view.getParentView().showTipNotification(ResManager.loadKDString("该档案已废弃，不能操作", "SalaryFileSidePlugin_1",
                "swc-hsas-formplugin", new Object[0]));
            // The parent runs its "refresh" operation, and sendFormAction is called on it, instead
            // of the requested operation.
            view.getParentView().invokeOperation("refresh");
            view.sendFormAction(view.getParentView());
        } else {

            if (needValidate) {
                // 校验【计薪人员信息】是否可修改
                CheckResult checkResult = PersonSalaryParamCheckHelper
                    .getCheckResult(this.getView().getParentView().getModel().getDataEntity()
                        .getDynamicObject("person").getString("id"));
                // The person id comes from the parent view's "person" field.
                if (!checkResult.isPass()) {
                    String tip = ResManager.loadKDString("%s的计薪人员信息不可修改，此处不能新增任职。",
                        "SalaryFileSidePlugin_0", "swc-hsas-formplugin", new Object[0]);
                    // The check's message is put where %s stands in the localized text.
                    tip = String.format(tip, checkResult.getMessage());
                    view.showTipNotification(tip);
                    // Returning here means the list operation never runs.
                    return;
                }
            }

            listView.invokeOperation(operateName);
            view.sendFormAction(listView);
        }
    }

    /**
     * Overload that skips the person check; editing and deleting use it.
     */
    private void validateDataSourceStatusDoOperate(long salaryFileId, String operateName, IFormView listView) {
        this.validateDataSourceStatusDoOperate(salaryFileId, operateName, false, listView);
    }

}
