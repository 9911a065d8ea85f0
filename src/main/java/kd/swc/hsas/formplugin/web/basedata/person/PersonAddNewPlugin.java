/*
 * Runs a composite person page whose child forms (person, personal info, education, position, bank
 * card list and others) are embedded in flex containers, with each child's page id kept in an
 * SWCPageCache under its container key. Submit, unsubmit and audit clicks are sent to the embedded
 * person page only after the tracked child pages are in VIEW status, and the toolbar buttons
 * follow the person's status code. Salary file creation, new bank card and the bank card change
 * log run after their do-nothing operations finish. Close callbacks reload the related embedded
 * lists, and releasing the page frees the person's data mutex when no userid parameter is present.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.person.PersonHelper;
import kd.swc.hsas.business.person.PersonSalaryParamCheckHelper;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsas.business.salaryfile.SalaryTaxFileRelHelper;
import kd.swc.hsas.common.constants.PersonConstants;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Every lookup takes the person from the personid custom parameter of this form's show parameter.
 * A non-empty userid parameter marks editing inside a process: it hides status buttons and the
 * bank card add controls, and it skips the mutex release in pageRelease.
 */
public class PersonAddNewPlugin extends AbstractFormPlugin {
    /**
     * These are operation keys handled in beforeDoOperation and afterDoOperation. The main and
     * part-time keys both reach creatFile, which tells them apart by comparing with
     * DONOTHING_MAIN.
     */
    private static final String DONOTHING_MAIN = "donothing_main";
    private static final String DONOTHING_PARTTIME = "donothing_parttime";
    private static final String DONOTHING_NEW_PERBANKCARD = "donothing_newperbankcard";
    private static final String DONOTHING_NEW_VIEW_OP_LOG = "donothing_viewoplog";
    /**
     * This boolean field of the page model decides whether the embedded bank card list also shows
     * rows whose status is not A.
     */
    private static final String IS_SHOW_ABANDONED = "isshowabandoned";
    private static final Log logger = LogFactory.getLog(PersonAddNewPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listeners are registered only on the toolbar keyed tbmain, so itemClick and
        // beforeItemClick run only for its items.
        this.addItemClickListeners(new String[] { "tbmain" });
    }

    /**toolbar操作事件处理*/
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String keyId = (String) this.getView().getFormShowParameter().getCustomParam("personid");
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_person");
        DynamicObject personDyobj = serviceHelper.queryOne(keyId);
        // Only a person in status A gets the unsaved-page check. A person in status B or C, or a
        // missing record, goes straight to executeItemClick.
        if (null != personDyobj && SWCStringUtils.equals(personDyobj.getString("status"), "A")) {
            // 人员状态为暂存态时，先检查各子页面是否已保存，未保存则提示，不执行操作
            List<String>  unsavedPageErrorMsg = this.getExistUnsavedPageErrorMsg();
            if (unsavedPageErrorMsg.isEmpty()) {
                this.executeItemClick(evt);
            } else {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s页面没有保存，不能进行操作！", "PersonAddNewPlugin_9", "swc-hsas-formplugin", new Object[0]), String.join(",", unsavedPageErrorMsg)));
            } 
        } else {
            // 其他状态直接执行
            this.executeItemClick(evt);
        } 
    }

    /**
     * 执行toolbar操作事件
     */
    private void executeItemClick(ItemClickEvent evt) {
        // Submit, unsubmit and audit fall through to the same call, which receives the original
        // key. Other items are ignored here.
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "bar_submit":
                // 提交
            case "bar_unsubmit":
                // 撤销
            case "bar_audit":
                // 审核
                this.statusOperationClick(itemKey);
                break;
            default:
                break;
        } 
    }

    /**
     * DONOTHING_MAIN maps to employment type A (main job file). Any other key maps to B;
     * afterDoOperation only passes DONOTHING_PARTTIME here.
     */
    private void creatFile(String operKey) {
        // 前置检查查看当前页是否保存了
        List<String>  unsavedPageErrorMsg = this.getExistUnsavedPageErrorMsg();
        // The method stops before any dialog opens if the person, personal info or education page
        // is unsaved. showSalaryFileView then runs its own view-status check again.
        if (!unsavedPageErrorMsg.isEmpty()) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s页面没有保存，不能进行操作！", "PersonAddNewPlugin_9", "swc-hsas-formplugin", new Object[0]), String.join(",", unsavedPageErrorMsg)));
            return;
        }
        if (SWCStringUtils.equals(operKey, PersonAddNewPlugin.DONOTHING_MAIN)) {
            this.showSalaryFileView("A");
        } else {
            this.showSalaryFileView("B");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the part-time operation is intercepted. It is cancelled, with an error message,
        // when PersonHelper reports that the person has no part-time job.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operKey = formOperate.getOperateKey();
        switch (operKey) {
            case PersonAddNewPlugin.DONOTHING_PARTTIME:
                String personId = (String) this.getView().getFormShowParameter().getCustomParam("personid");
                if (!PersonHelper.existPartTimeJob(personId)) {
                    args.setCancel(true);
                    this.remindNoPartTimeJob(personId);
                }
                break;
            default:
                break;
        } 
    }

    private void remindNoPartTimeJob(String personId) {
        // 取员工编码
        SWCDataServiceHelper numberHelper = new SWCDataServiceHelper("hsas_person");
        QFilter idFilter = new QFilter("id", "=", personId);
        // The person is re-read by id only to put its employee number at the front of the error
        // message.
        DynamicObject personDyObj = numberHelper.queryOne(new QFilter[] { idFilter });
        this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s: 该计薪人员没有兼职，不能创建兼职档案。", "PersonAddNewPlugin_11", "swc-hsas-formplugin", new Object[0]), new Object[] { personDyObj.getString("empnumber") }));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operKey = args.getOperateKey();
        // Dispatch happens after the operation has run. The main and part-time keys share
        // creatFile; the bank card keys act on the embedded list or open the log form.
        switch (operKey) {
            case PersonAddNewPlugin.DONOTHING_MAIN:
            case PersonAddNewPlugin.DONOTHING_PARTTIME:
                this.creatFile(operKey);
                break;
            case PersonAddNewPlugin.DONOTHING_NEW_PERBANKCARD:
                this.doNewPerBankCard();
                break;
            case PersonAddNewPlugin.DONOTHING_NEW_VIEW_OP_LOG:
                this.openBankOpLogList();
                break;
            default:
                break;
        } 
    }

    /**
     * The change-log form opens in a new main tab. It receives the person id and gets a caption
     * built from the person's name, which is the only field queried.
     */
    private void openBankOpLogList() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("hsas_bankcardoplop_view");
        String personId = (String) this.getView().getFormShowParameter().getCustomParam("personid");
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_person");
        QFilter idFilter = new QFilter("id", "=", personId);
        DynamicObject personObj = personHelper.queryOne("name", new QFilter[] { idFilter });
        showParameter.setCustomParam("personid", personId);
        showParameter.setCaption(String.format(ResManager.loadKDString("银行卡变更记录 - %s", "PersonAddNewPlugin_14", "swc-hsas-formplugin", new Object[0]), personObj.getString("name")));
        this.getView().showForm(showParameter);
    }

    private void doNewPerBankCard() {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // The bank card list's page id comes from the page cache under perbankcardflex, which
        // embedPerBankCardListView fills. The "new" operation runs on that child list, and
        // sendFormAction passes its resulting actions along with this page's response.
        String pageId = pageCache.get("perbankcardflex", String.class);
        ListView listview = (ListView) this.getView().getView(pageId);
        listview.invokeOperation("new");
        this.getView().sendFormAction(listview);
    }

    /**
     * 提示必要的要求保存的页面。
     * 
     */
    private List<String> getExistUnsavedPageErrorMsg() {
        // This checks three child pages and collects fixed localized captions for those whose show
        // status is not VIEW. A child that is not embedded (null view) is skipped, so an empty
        // list means every embedded tracked page is saved.
        List<String> unsavedPageNames = new ArrayList<>(3);
        IFormView view = this.getView();
        SWCPageCache pageCache = new SWCPageCache(view);
        collectPageUnsavedErrorMsg(view, pageCache, "personflex", unsavedPageNames,
            ResManager.loadKDString("计薪人员", "PersonAddNewPlugin_6", "swc-hsas-formplugin", new Object[0]));
        collectPageUnsavedErrorMsg(view, pageCache, "personalinfoflex", unsavedPageNames,
            ResManager.loadKDString("个人信息", "PersonAddNewPlugin_7", "swc-hsas-formplugin", new Object[0]));
        collectPageUnsavedErrorMsg(view, pageCache, "educationexpflex", unsavedPageNames,
            ResManager.loadKDString("教育经历", "PersonAddNewPlugin_8", "swc-hsas-formplugin", new Object[0]));
        return unsavedPageNames;
    }

    /**
     * For submit on a page not shown in VIEW status, this probes four child pages. It cancels the
     * click with a tip if any probe fails. The set differs from the save checks: it includes the
     * two position pages and leaves out education.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "bar_submit":
                // 点击事件，需要在这里判断页面加载情况，如果子页面尚未加载完成则取消本次操作
                if (0 != this.getView().getFormShowParameter().getStatus().compareTo(OperationStatus.VIEW)) {
                    IFormView view = this.getView();
                    SWCPageCache pageCache = new SWCPageCache(view);
                    String personFlexId = pageCache.get("personflex", String.class);
                    String personalInfoFlexId = (String) pageCache.get("personalinfoflex",
                        String.class);
                    String empPosInfoFlexId = (String) pageCache.get("empposinfoflex",
                        String.class);
                    String empPosInfoEntryFlexId = (String) pageCache
                        .get("empposinfoentflex", String.class);
                    // The || chain stops at the first child that throws, so later pages are not
                    // probed once one has failed.
                    boolean isCancel = this.isChildPageLoaded(view, personFlexId)
                        || this.isChildPageLoaded(view, personalInfoFlexId)
                        || this.isChildPageLoaded(view, empPosInfoFlexId)
                        || this.isChildPageLoaded(view, empPosInfoEntryFlexId);
                    if (isCancel) {
                        evt.setCancel(true);
                        view.showTipNotification(ResManager.loadKDString("请等待页面加载完毕重试", "PersonAddNewPlugin_5", "swc-hsas-formplugin", new Object[0]));
                    } 
                } 
                break;
            default:
                break;
        } 
    }

    /**
     * This returns true only when getting the child view or its data entity throws KDException. A
     * child that is not embedded returns false and therefore does not block submit.
     */
    private boolean isChildPageLoaded(IFormView view, String pageId) {
        IFormView childView;
        boolean isCancel = false;
        try {
            childView = view.getView(pageId);
            if (null != childView) {
                childView.getModel().getDataEntity();
            } 
        } catch (KDException exception) {
            isCancel = true;
        } 
        return isCancel;
    }

    private void collectPageUnsavedErrorMsg(IFormView view, SWCPageCache pageCache, String cacheKey,
                                            List<String> unsavedPageNames, String pageName) {
        boolean isUnsaved;
        String pageId = pageCache.get(cacheKey, String.class);
        IFormView childView = view.getView(pageId);
        if (null != childView) {
            // compareTo on the enum gives non-zero for every status other than VIEW, so both
            // ADDNEW and EDIT count as unsaved.
            isUnsaved = 0 != childView.getFormShowParameter().getStatus().compareTo(OperationStatus.VIEW);
            if (isUnsaved) {
                unsavedPageNames.add(pageName);
            } 
        } 
    }

    private void statusOperationClick(String itemKey) {
        // The order is: view-status check first (it shows its own error), then the operation on
        // the person page. A null result, from an empty person id or an unknown key, does nothing
        // further. Success shows a notice and refreshes this view; failure shows the operation
        // result.
        String personId = (String) this.getView().getFormShowParameter().getCustomParam("personid");
        // 检查页面状态
        if (this.isAllFormPageViewStatus()) {
            OperationResult operationResult = this.statusOperationExecute(personId, itemKey);
            if (null != operationResult) {
                IFormView view = getView();
                if (operationResult.isSuccess()) {
                    // 通知
                    notifyStatusOperationSuccess(view, itemKey);
                    // 更新界面视图及数据
                    view.updateView();
                } else {
                    view.showOperationResult(operationResult);
                } 
            } 
        } 
    }

    private void notifyStatusOperationSuccess(IFormView view, String itemKey) {
        // Each of the three status keys has its own success message. Any other key shows nothing.
        switch (itemKey) {
            case "bar_submit":
                // 提交成功提示消息
                view.showSuccessNotification(
                    ResManager.loadKDString("提交成功", "PersonAddNewPlugin_3", "swc-hsas-formplugin", new Object[0]));
                break;
            case "bar_unsubmit":
                // 撤销成功提示消息
                view.showSuccessNotification(
                    ResManager.loadKDString("撤销成功", "PersonAddNewPlugin_15", "swc-hsas-formplugin", new Object[0]));
                break;
            case "bar_audit":
                // 审核成功提示消息
                view.showSuccessNotification(
                    ResManager.loadKDString("审核成功", "PersonAddNewPlugin_4", "swc-hsas-formplugin", new Object[0]));
                break;
            default:
                break;
        } 
    }

    /**
     * 检查子页面是否状态已保存，如果有未保存的情况，提示用户，返回false
     * 
     */
    private boolean isAllFormPageViewStatus() {
        // 检查已加载的各子页面是否是view状态
        // view状态说明页面都保存了，可以正常提交操作
        IFormView view = this.getView();
        // This works like getExistUnsavedPageErrorMsg, but the names come from each child's data
        // entity display name instead of fixed captions. The method also shows the error itself
        // and returns false, so callers only branch on the result.
        SWCPageCache pageCache = new SWCPageCache(view);
        // 下面是各子页面的检查动作
        List<String> notViewStatusPageNames = new ArrayList<>(3);
        isFormPageViewStatus(view, pageCache, "personflex", notViewStatusPageNames);
        isFormPageViewStatus(view, pageCache, "personalinfoflex", notViewStatusPageNames);
        isFormPageViewStatus(view, pageCache, "educationexpflex", notViewStatusPageNames);
        if (!notViewStatusPageNames.isEmpty()) {
            String notification = String.format(
                ResManager.loadKDString("%s页面没有保存，不能进行操作！", "PersonAddNewPlugin_9", "swc-hsas-formplugin", new Object[0]),
                String.join(",", notViewStatusPageNames));
            this.getView().showErrorNotification(notification);
            return false;
        } 
        return true;
    }

    private void isFormPageViewStatus(IFormView view, SWCPageCache pageCache, String flexKey,
                                      List<String> notViewStatusPageNames) {
        // The method returns nothing; its result is what it appends to the caller's list. An
        // absent child view adds nothing.
        String pageId = pageCache.get(flexKey, String.class);
        IFormView childView = view.getView(pageId);
        if (null != childView) {
            OperationStatus operationStatus = childView.getFormShowParameter().getStatus();
            if (0 != operationStatus.compareTo(OperationStatus.VIEW)) {
                notViewStatusPageNames
                    .add(childView.getModel().getDataEntity().getDataEntityType().getDisplayName().toString());
            } 
        } 
    }

    /**
     * 新增计薪档案后回显，以及关联列表页面关闭后重新加载
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);

        // "addnew" is the action id of the salary file dialog opened in showSalaryFileView. Its
        // return data must be a Long id: null or 0 opens nothing, any other id opens the assembled
        // salary file, and the method returns either way.
        String actionId = event.getActionId();
        if ("addnew".equals(actionId)) {
            Long pkId = (Long) event.getReturnData();
            if (null != pkId && 0L != pkId) {
                SWCSalaryFileServiceHelper.assembleSalaryFileDataAndOpenFormView(pkId, this.getView());
            }
            return;
        }
        // The education container is made collapsible again before the generic list reload below.
        if ("educationexpflex".equals(actionId)) {
            setViewCollapsible(this.getView(), actionId);
        }
        // Action ids are mapped to the entity key of the related list. An id with no mapping ends
        // the callback here, so only mapped pages are reloaded.
        String targetKey = (String) PersonConstants.PERSON_RELATED_LIST_PAGES.get(actionId);
        if (targetKey == null) {
            return;
        }
        IFormView currentView = this.getView();

        String personId = (String) currentView.getFormShowParameter().getCustomParam("personid");
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_person");
        DynamicObject personDyobj = serviceHelper.queryOne(personId);
        // The userid parameter is passed to the helpers as the mutex id, so process-mode
        // restrictions also apply to the re-embedded page.
        String mutexId = (String) currentView.getFormShowParameter().getCustomParam("userid");

        // 重新从数据库中加载此页面数据
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper(targetKey);
        QFilter idFilter = new QFilter("person.id", "=", personId);
        // 限制条件处理，银行卡页面只需要显示有效的银行卡
        if ("hsas_perbankcard".equals(targetKey)) {
            QFilter statusFilter = new QFilter("status", "=", "A");
            idFilter.and(statusFilter);
        }
        DynamicObject[] dynamicObjects = swcDataServiceHelper.query(new QFilter[] { idFilter });
        // With no rows the container gets an empty page; otherwise the list view is re-embedded.
        // In both cases the container is expanded afterwards.
        if (null == dynamicObjects || 0 == dynamicObjects.length) {
            PersonHelper.embedNullPage(actionId, targetKey, personDyobj, currentView, mutexId);
        } else {
            // 如果对应的页面有数据需要加载对应的页面
            PersonHelper.syncEmbedListView(actionId, targetKey, personDyobj, currentView, mutexId);
        }
        setCollapseFalse(currentView, actionId);
    }

    /**
     * 执行状态操作（提交，撤销，审核）
     */
    private OperationResult statusOperationExecute(String personId, String itemKey) {
        // The operation runs on the embedded person page, not on this composite view. The method
        // returns null when the person id is empty or the key is not submit, unsubmit or audit.
        OperationResult operationResult = null;
        if (!SWCStringUtils.isEmpty(personId)) {
            // 获取计薪人员子界面
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            String personPageId = pageCache.get("personflex", String.class);
            IFormView personView = this.getView().getView(personPageId);
            // 提交或者撤销或者审核
            switch (itemKey) {
                case "bar_submit":
                    operationResult = personView.invokeOperation("submit");
                    break;
                case "bar_unsubmit":
                    operationResult = personView.invokeOperation("unsubmit");
                    break;
                case "bar_audit":
                    operationResult = personView.invokeOperation("audit");
                    break;
                default:
                    break;
            } 
        } 
        return operationResult;
    }

    /**
     * empType: A表示创建主职发薪档案，B表示创建兼职发薪档案
     */
    private void showSalaryFileView(String empType) {
        String personId = (String) this.getView().getFormShowParameter().getCustomParam("personid");
        // 检查创建发薪档案权限
        boolean hasPerm = checkAddFileOpPermission();
        if (!hasPerm) {
            String noPerm = SWCPermissionServiceHelper
                .getNoPermTips(ResManager.loadKDString("创建发薪档案", "PersonAddNewPlugin_0", "swc-hsas-formplugin", new Object[0]));
            this.getView().showTipNotification(noPerm);
            return;
        }

        // 1.子页面状态检查
        if (this.isAllFormPageViewStatus()) {
            // 弹出框控制
            IFormView formView = this.getView();
            FormShowParameter addFileShowParameter = new FormShowParameter();
            addFileShowParameter.setFormId("hsas_addsalaryfile");
            addFileShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The close callback's "addnew" action id routes the created file's id back to
            // closedCallBack, which opens it.
            addFileShowParameter.setCloseCallBack(new CloseCallBack(this, "addnew"));
            addFileShowParameter.setStatus(OperationStatus.ADDNEW);
            // 传递personId, 并设置树过滤状态为true

            addFileShowParameter.setCustomParam("personids", Collections.singletonList(personId));
            addFileShowParameter.setCustomParam("emptype", empType);
            addFileShowParameter.setCustomParam("treefiltertag", Boolean.TRUE);
            SWCDataServiceHelper empServiceHelper = new SWCDataServiceHelper("hsas_empposinfo");
            QFilter personFilter = new QFilter("person", "=", personId);
            QFilter primaryFilter;
            // Type A selects positions with isprimary 1 (main job); B selects isprimary 0
            // (part-time jobs).
            if ("A".equals(empType)) {
                primaryFilter = new QFilter("isprimary", "=", Integer.valueOf(1));
            } else {
                primaryFilter = new QFilter("isprimary", "=", Integer.valueOf(0));
            }
            // Sorting by posstartdate in reverse puts the latest start first. Given two part-time
            // jobs, the one that started later becomes empid.
            DynamicObject[] empObjs = empServiceHelper.query("posstartdate", new QFilter[] { personFilter, primaryFilter });
            // 按任职开始日期降序排序，取最新的任职记录
            empObjs = Arrays.stream(empObjs)
                .sorted(Comparator.comparing((DynamicObject scheme) -> scheme.getDate("posstartdate")).reversed())
                .toArray(DynamicObject[]::new);
            // If the person has no position of the requested kind, empid is not set and the dialog
            // opens without it.
            if (empObjs.length > 0) {
                addFileShowParameter.setCustomParam("empid", empObjs[0].getLong("id"));// 员信ID
            }
            // The dialog's height is adjusted before it is shown; after showForm the parameter no
            // longer matters.
            SalaryTaxFileRelHelper.resetHeight(addFileShowParameter);
            formView.showForm(addFileShowParameter);
        } 
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();

        // Only the isshowabandoned field reacts: toggling it rebuilds the bank card list with the
        // matching filter.
        switch (name) {
            case "isshowabandoned":
                this.embedPerBankCardListView();
                break;
        
            default:
                break;
        }
    }

    /**
     * The bank card list is built and shown inside the perbankcardflex container. Its new page id
     * replaces the cached one, which doNewPerBankCard and process-mode hiding both rely on.
     */
    private void embedPerBankCardListView() {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("perbankcardflex");
        showParameter.setBillFormId("hsas_perbankcard");
        showParameter.setFormId("hsbp_noline_list");
        showParameter.setCustomParam("personid",
                this.getView().getFormShowParameter().getCustomParam("personid"));
        pageCache.put("perbankcardflex", showParameter.getPageId());
        // The datasource value is copied from this page's own page cache into the child list's
        // parameters.
        showParameter.setCustomParam("datasource", this.getView().getPageCache().get("datasource"));
        showParameter.setCloseCallBack(
                new CloseCallBack("kd.swc.hsas.formplugin.web.basedata.person.PersonAddNewPlugin", "perbankcardflex"));

        // 确定是否要显示废弃的记录，然后设置过滤
        QFilter personFilter = new QFilter("person.id", "=",
                this.getView().getFormShowParameter().getCustomParam("personid"));
        // The "1 = 1" filter matches every row, so when abandoned cards are shown only the person
        // filter restricts the list.
        QFilter perBankCardFilter = new QFilter("1", "=", "1");
        if (!this.getView().getModel().getDataEntity().getBoolean(IS_SHOW_ABANDONED)) {
            perBankCardFilter = new QFilter("status", "=", "A");
        }
        ListFilterParameter listFilter = showParameter.getListFilterParameter();
        listFilter.setFilter(personFilter.and(perBankCardFilter));
        this.getView().showForm(showParameter);
        String mutextId = (String) this.getView().getFormShowParameter().getCustomParam("userid");
        // In process mode the new child is fetched by the same page id just shown. Its add button
        // and operation column are hidden, and sendFormAction delivers that change.
        if (!SWCStringUtils.isEmpty(mutextId)) {
            IFormView childView = this.getView().getView(showParameter.getPageId());
            // 流程中不需要新增操作，屏蔽银行卡的新增按钮
            childView.setVisible(false, new String[]{"baraddnew", "listoperationcolumnap"});
            this.getView().sendFormAction(childView);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView view = this.getView();
        String personId = (String) view.getFormShowParameter().getCustomParam("personid");
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_person");
        // Only status and datasource are loaded. If no person is found, nothing is embedded and
        // the buttons keep their default state.
        DynamicObject personDyobj = serviceHelper.queryOne("status, datasource", personId);

        if (null != personDyobj) {
            String mutextId = (String) view.getFormShowParameter().getCustomParam("userid");
            PersonHelper.embedFormViewInPersonAddPage(personDyobj, view, mutextId);
            setButtonVisibleEnable(personDyobj, view, mutextId);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // The bank card toolbar is hidden when the salary parameter check fails for the data
        // source of this person. The view is then put into EDIT status after binding.
        if (!PersonSalaryParamCheckHelper.checkSalaryParam(
                PersonSalaryParamCheckHelper.getDataSourceByPersonId((String) this.getView()
                .getFormShowParameter().getCustomParam("personid")), 
            "hsas_perbankcard")) {
            this.getView().setVisible(false, new String[] { "perbankcardtbmain" });
        }
        this.getView().setStatus(OperationStatus.EDIT);
    }

    /**
     * 根据人员状态设置界面状态（按钮的状态）
     */
    private void setButtonVisibleEnable(DynamicObject personDyobj, IFormView view, final String userId) {
        // 有userId时（流程中编辑）隐藏状态操作按钮
        if (!SWCStringUtils.isEmpty(userId)) {
            // In process mode, status buttons, new main job file and the bank card toolbar are
            // hidden. The method returns before any status-based toggles.
            view.setVisible(false, new String[] { "bar_submit", "bar_audit", "bar_newmainjobfile", "perbankcardtbmain" });
            return;
        }
        // For status A, submit is visible and enabled while unsubmit is disabled. For B, submit is
        // disabled, audit is shown and unsubmit is enabled. For C, submit and audit are hidden and
        // new main job file is shown. Any other code leaves the buttons unchanged.
        String status = personDyobj.getString("status");
        switch (status) {
            case "A":
                // 暂存态
                view.setVisible(false, new String[] { "bar_audit", "bar_newmainjobfile" });
                view.setVisible(true, new String[] { "bar_submit" });
                view.setEnable(false, new String[] { "bar_unsubmit" });
                view.setEnable(true, new String[] { "bar_submit" });
                
                break;
            case "B":
                // 已提交
                view.setVisible(false, new String[] { "bar_newmainjobfile" });
                view.setEnable(false, new String[] { "bar_submit" });
                view.setVisible(true, new String[] { "bar_audit" });
                view.setEnable(true, new String[] { "bar_unsubmit" });
                break;
            case "C":
                // 已审核
                view.setVisible(false, new String[] { "bar_submit", "bar_audit" });
                view.setVisible(true, new String[] { "bar_newmainjobfile" });
                break;
            default:
                break;
        }
    }

    private boolean checkAddFileOpPermission() {
        // The current user id from the request context is parsed as a long. It is checked against
        // fixed permission identifiers on the hsas_person entity.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        return SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X", "hsas_person", "0=KX5+R0P+CS");
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // 如果不是流程编辑，则结束时，释放用户锁
        String mutexId = (String) this.getView().getFormShowParameter().getCustomParam("userid");
        // The lock is released only when there is no userid parameter. It is released on the
        // person id under the hsas_person_add entity and the view operation key.
        if (SWCStringUtils.isEmpty(mutexId)) {
            DataMutex dataMutex = DataMutex.create();
            try {
                String personId = (String) this.getView().getFormShowParameter().getCustomParam("personid");
                dataMutex.release(personId, "hsas_person_add", "view");
            } finally {
                try {
                    dataMutex.close();
                } catch (IOException ioException) {
                    logger.error(ioException);
                }
            }
        }
    }

    private void setViewCollapsible(IFormView iFormView, String flexKey) {
        Map<String, Object> map = new HashMap<>(1);
        // Collapsibility is changed through control metadata, keyed by the container key passed
        // in.
        map.put("collapsible", Boolean.TRUE);
        iFormView.updateControlMetadata(flexKey, map);
    }

    private void setCollapseFalse(IFormView iFormView, String flexKey) {
        // The control under the key must be a Container or the cast fails. sendFormAction then
        // pushes the expanded state to the client.
        Container control = (Container) iFormView.getControl(flexKey);
        control.setCollapse(false);
        iFormView.sendFormAction(iFormView);
    }
}
