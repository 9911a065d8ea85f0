/*
 * Drives a page that shows one salary file with its related sub-pages embedded in containers, and
 * lets the user make a draft file effective. Before binding, it loads the file named by the
 * salaryfileid parameter and sets the effect button and right-hand module panel by status. It then
 * embeds a preview page plus one child page or blank page per entry of ALL_EDIT_PAGES, caching the
 * file status and a map of page ids in the page cache. The effect operation reads those page ids
 * back to find the child views and runs permission, unsaved-page, lock, status and expiry checks.
 * It then audits the base info view in a transaction and re-embeds every child page in view mode,
 * so the embedding step must have run first.
 */
package kd.swc.hsas.formplugin.web.file;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.salaryfile.SalaryFileDBHelper;
import kd.swc.hsas.common.utils.SalaryFileUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 个人档案表单插件
 */
public class SingleAddPersonFilePlugin extends AbstractFormPlugin {
    /**
     * Shared logger; records the exception when the audit call throws and any IOException from
     * closing a DataMutex.
     */
    private static Log log = LogFactory.getLog(SingleAddPersonFilePlugin.class);

    /**
     * 档案管理右侧页面容器
     */
    private final static String PANEL_PAGE_RIGHT = "panelpageright";

    /**
     * 生效操作
     */
    private final static String OP_VALIDATE = "donothing_validate";

    /**
     * 生效按钮
     */
    private final static String BTN_VALIDATE = "validatemap";

    /**
     * 刷新操作
     */
    private final static String BTN_REFRESH = "donothing_refresh";

    /**
     * 档案生效确认回调Id
     */
    private static final String EFFECT_FILE_CALLBACK = "effectcallback";

    /**
     * 档案管理所有子页标识
     */
    private static final String[] ALL_EDIT_PAGES = new String[]{
            "hsas_salaryfile",
            "hsas_costallot",
            "hsas_paysetting",
            "hsas_onholdfile"
    };

    /**
     * Runs before the first data binding, so button visibility and all embedded pages are in place
     * before render. Nothing happens when salaryfileid is empty or no salary file record is found
     * for it.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String salaryFileId = (String) this.getView().getFormShowParameter().getCustomParam("salaryfileid");
        // Only the exact string "1" shows the expired bank card tip; null or any other value skips
        // it, and the tip appears only after the file record was found.
        String isCardExpire = (String) this.getView().getFormShowParameter().getCustomParam("isCardExpire");
        if (!SWCStringUtils.isEmpty(salaryFileId)) {
            DynamicObject salaryFileDyobj = getSalaryFileDyobj(salaryFileId);
            if (null != salaryFileDyobj) {
                setFieldVisibleBaseOnStatus(salaryFileDyobj);
                embedAllChildPage(salaryFileDyobj);

                if("1".equals(isCardExpire)){
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("自动生成的数据中包含已到期的银行卡信息，可能造成支付异常，请及时更新。", "SingleAddPersonFilePlugin_7", "swc-hsas-formplugin", new Object[0]), Integer.valueOf(70000));
                }
            }
        }
    }

    /**
     * 嵌入档案相关页面
     */
    private void embedAllChildPage(DynamicObject salaryFileDyobj) {
        // The status must be cached before the loop, because embedChildPage reads it back to
        // choose between the abandoned and the normal blank page.
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        pageCache.put("status", salaryFileDyobj.getString("status"));
        Long salaryFileId = salaryFileDyobj.getLong("id");
        // Collects page number to page id for every page actually shown; pages that are hidden or
        // replaced by a blank page get no entry.
        Map<String, String> pageIds = new HashMap<>(16);

        //嵌入档案预览页面
        String previewPageId = embedSalaryFilePreview(salaryFileDyobj.getString("person.id"),
                salaryFileDyobj.getString("id"));
        pageIds.put("hsas_personfile_preview", previewPageId);

        // 获取档案子页归属该档案的数据主键并嵌入相关子页
        Map<String, Long> salaryFileRelatedPkIds = SalaryFileDBHelper.getInstance().queryAllSalaryFileRelatedPkId(salaryFileId);
        // Built once from this record and handed unchanged to every child page.
        Map<String, Object> customParams = getCustomParams(salaryFileDyobj);
        for (String pageNumber : ALL_EDIT_PAGES) {
            // The base info page uses the file's own id as its primary key and the fixed
            // baseinfoflex container, instead of an id from the related-pk map and the flex from
            // SalaryFileUtils.
            if (pageNumber.equals("hsas_salaryfile")) {
                // 如果是档案基础信息页，由于其所在容器属性差异，将其单独处理
                String pageId = asyncEmbedPage("baseinfoflex", pageNumber, salaryFileId, customParams);
                pageIds.put(pageNumber, pageId);
            } else if (pageNumber.equals("hsas_onholdfile")) {
                // 保留档案，取终止日期最大的数据，如果存在该数据则显示，不存在则隐藏
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdfile");
                QFilter idFilter = new QFilter("salaryfile.id", "=", salaryFileId);
                // Ties on end date are broken by the newest create time, so at most one on-hold
                // record is shown even when several share the latest end date.
                DynamicObject onHoldFileData = helper.queryOne("id", new QFilter[]{idFilter}, "enddate desc, createtime desc");
                if (onHoldFileData != null) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"onholdfileflex"});
                    long pkId = onHoldFileData.getLong("id");
                    // Opened directly rather than through asyncEmbedPage, so the container's
                    // collapsible metadata is left unchanged for this page.
                    BaseShowParameter showParameter = new BaseShowParameter();
                    showParameter.setFormId(pageNumber);
                    showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                    showParameter.getOpenStyle().setTargetKey(SalaryFileUtils.getFlexByPageNumber(pageNumber));
                    showParameter.setCustomParams(customParams);
                    showParameter.setSendToClient(true);
                    showParameter.setPkId(pkId);
                    showParameter.setStatus(OperationStatus.VIEW);
                    this.getView().showForm(showParameter);
                    String pageId = showParameter.getPageId();
                    pageIds.put(pageNumber, pageId);
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"onholdfileflex"});
                }
            } else {
                // The remaining pages in ALL_EDIT_PAGES go through a query-permission check before
                // anything is embedded.
                embedChildPage(pageNumber, salaryFileRelatedPkIds, pageIds, customParams);
            }
        }
        // Cached only after every page has been processed; getChildFormView and refreshPreviewView
        // depend on this map being present.
        pageCache.put("pageids", pageIds);
    }

    /**
     * 检查权限并嵌入对应的子页或空白页
     */
    private void embedChildPage(String pageNumber, Map<String, Long> salaryFileRelatedPkIds,
                                Map<String, String> pageIds, Map<String, Object> customParams) {
        // The permission item id is passed to checkPermission as is, together with the child page
        // number as the entity.
        boolean hasPerm = this.checkPermission("47150e89000000ac", ResManager.loadKDString("查询",
                "SingleAddPersonFilePlugin_0", "swc-hsas-formplugin", new Object[0]), pageNumber);
        String flexNumber = SalaryFileUtils.getFlexByPageNumber(pageNumber);
        if (hasPerm) {// 有权限
            // A null id means no record of this page belongs to the file, so a blank page is
            // embedded in its container instead.
            Long relatedPkId = salaryFileRelatedPkIds.get(pageNumber);
            if (null != relatedPkId) {// 数据存在
                String pageId = asyncEmbedPage(SalaryFileUtils
                        .getFlexByPageNumber(pageNumber), pageNumber, relatedPkId, customParams);
                pageIds.put(pageNumber, pageId);
            } else {// 数据不存在
                Map<String, Object> params = new HashMap<>(8);
                String targetFlex = SalaryFileUtils.getFlexByPageNumber(pageNumber);
                params.put("pageNumber", pageNumber);
                params.put("targetFlex", targetFlex);
                // The custom params are added after pageNumber and targetFlex; getCustomParams
                // builds no keys with those names, so both values reach the blank page unchanged.
                params.putAll(customParams);
                // 状态为E的档案嵌入废弃空白页
                SWCPageCache pageCache = new SWCPageCache(this.getView());
                // Reads the status cached in embedAllChildPage; if nothing was cached the
                // comparison is false and the normal blank page is used.
                if (SWCStringUtils.equals(pageCache.get("status", String.class), "E")) {
                    embedNullPage(targetFlex, "hsas_abandonednullpage", params);
                } else {
                    embedNullPage(targetFlex, "hsas_nullpage", params);
                }
            }

        } else {// 无权限
            // Without query permission the whole container is hidden and no page id is recorded
            // for this page.
            this.getView().setVisible(Boolean.FALSE, new String[]{flexNumber});
        }
    }

    /**
     * 根据档案状态设置按钮显示
     */
    private void setFieldVisibleBaseOnStatus(DynamicObject salaryFileDyobj) {
        // Any status other than "A", including null, counts as non-draft and opens the module
        // panel.
        if (!SWCStringUtils.equals(salaryFileDyobj.getString("status"), "A")) {// 非草稿态
            // 生效按钮不可见
            this.getView().setVisible(Boolean.FALSE, new String[]{BTN_VALIDATE});
            // 显示档案模块页
            this.getView().setVisible(Boolean.TRUE, new String[]{PANEL_PAGE_RIGHT});
            showRigthPage(salaryFileDyobj.getString("person.id"), salaryFileDyobj.getString("id"),
                    salaryFileDyobj.getString("status"));
        } else {// 草稿态
            // 档案模块页不可见
            this.getView().setVisible(Boolean.FALSE, new String[]{PANEL_PAGE_RIGHT});
            // 显示生效按钮
            this.getView().setVisible(Boolean.TRUE, new String[]{BTN_VALIDATE});
        }
    }

    /**
     * 显示档案模块页
     */
    private void showRigthPage(String personId, String salaryFileId, String status) {
        // The module page receives every custom param of this form, then the person id and a
        // customvariables map holding the file id are added on top.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_filerightpage");
        showParameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
        // 设置页面当前员工
        showParameter.setCustomParam("currentObjectPKId", personId);
        // 设置当前档案id
        Map<String, Object> customMap = new HashMap<>(2);
        customMap.put("salaryfileid", salaryFileId);
        showParameter.setCustomParam("customvariables", customMap);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(PANEL_PAGE_RIGHT);
        // 缓存档案模块ID
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // The page id is taken from the parameter before showForm and cached under its own key,
        // separate from the pageids map.
        pageCache.put("hsas_filerightpage_pageId", showParameter.getPageId());
        this.getView().showForm(showParameter);
    }

    /**
     * 查询档案数据动态数据对象
     */
    private DynamicObject getSalaryFileDyobj(String salaryFileId) {
        // The id is passed as the string parameter; a null result makes beforeBindData skip all
        // layout work.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        return serviceHelper.queryOne(salaryFileId);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only the effect and refresh operation keys are handled; all others fall through to the
        // empty default.
        switch (args.getOperateKey()) {
            case OP_VALIDATE:// 生效
                String salaryFileId = (String) this.getView().getFormShowParameter().getCustomParam("salaryfileid");
                if (!SWCStringUtils.isEmpty(salaryFileId)) {
                    // The same child view map is used for both validation and the effect step, so
                    // both work on one snapshot of the embedded pages.
                    Map<String, IFormView> childViewMap = getChildFormView();
                    // False covers both a failed check and a deferred confirmation; in the latter
                    // case confirmCallBack runs the effect step later.
                    boolean isSaveSuccess = validateSalaryFile(childViewMap, salaryFileId);
                    if (isSaveSuccess) {
                        effectSalaryFile(childViewMap);
                    }
                }
                break;
            case BTN_REFRESH:// 刷新
                // The refresh button works by re-invoking the form's own refresh operation.
                this.getView().invokeOperation("refresh");
                break;
            default:
                // do nothing
        }
    }

    /**
     * 校验工资档案信息
     */
    private boolean validateSalaryFile(Map<String, IFormView> childViewMap, String salaryFileId) {
        // Checks run in a fixed order: permission, unsaved pages, mutex lock, status change and
        // then expiry. Each failure stops the sequence, so the expiry confirmation is only asked
        // once every other check has passed.
        boolean hasValidatePerm = this.checkPermission("/KT6ZLHIL0Y8",
                ResManager.loadKDString("生效", "SingleAddPersonFilePlugin_1", "swc-hsas-formplugin", new Object[0]),
                "hsas_salaryfile");
        if (!hasValidatePerm) {
            this.getView().showErrorNotification(SWCPermissionServiceHelper
                    .getNoPermTips(ResManager.loadKDString("生效", "SingleAddPersonFilePlugin_1", "swc-hsas-formplugin", new Object[0])));
            return false;
        }
        // 存在未保存页面则不能进行生效操作
        boolean isExistUnsavePage = isExistUnsavedPage(childViewMap);
        if (isExistUnsavePage) {
            return false;
        }
        // 档案被锁定时提示并终止生效
        boolean isExistMutexLock = isExistMutexLock();
        if (isExistMutexLock) {
            this.getView().showErrorNotification(ResManager.loadKDString("生效失败！该档案在被编辑中，请等待编辑完成后再进行生效。",
                    "SingleAddPersonFilePlugin_5", "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        // 档案状态已发生变化时刷新页面
        boolean isValidatePass = isAlreadyValidate();
        if (!isValidatePass) {
            // A status mismatch refreshes the page without a message and returns false.
            this.getView().invokeOperation("refresh");
            return false;
        }
        // 档案失效日期早于当前时间时弹窗确认
        String loseEffectMsg = getFileLoseEffectMsg(salaryFileId);
        if (!SWCStringUtils.isEmpty(loseEffectMsg)) {
            // The confirmation defers the effect step; answering Yes runs effectSalaryFile through
            // confirmCallBack without repeating the earlier checks.
            this.getView().showConfirm(
                    loseEffectMsg,
                    MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener((EFFECT_FILE_CALLBACK)));
            return false;
        }
        return true;
    }

    /**
     * 校验成功，生效并刷新子页
     */
    private void effectSalaryFile(Map<String, IFormView> childViewMap) {
        // The audit is run only through the base info view; if that page is not open, no audit and
        // no refresh happen.
        IFormView salaryFileView = childViewMap.get("hsas_salaryfile");
        if (null != salaryFileView) {
            boolean isValidateSucess = true;
            // Opens or joins a transaction; markRollback on a failed result or an exception undoes
            // the audit's writes when the handle closes.
            try (TXHandle txHandle = TX.required()) {
                try {
                    // The result is checked explicitly because a failed audit returns an
                    // unsuccessful result rather than throwing.
                    OperationResult operationResult = salaryFileView.invokeOperation("audit");
                    if (!operationResult.isSuccess()) {
                        isValidateSucess = false;
                        txHandle.markRollback();
                        this.getView().showOperationResult(operationResult);
                    }
                } catch (Exception ex) {
                    // The exception is logged at info level and the user only sees a generic
                    // failure notification.
                    log.info("failure of validating file -> error message : " + ex);
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("生效失败！", "SingleAddPersonFilePlugin_3", "swc-hsas-formplugin", new Object[0]));
                    isValidateSucess = false;
                    txHandle.markRollback();
                }
            } finally {
                // 生效成功则刷新所有子页，并隐藏按钮
                if (isValidateSucess) {
                    // Taken from the base info view after the audit, so the custom params built
                    // from it carry the updated status to every re-embedded page.
                    DynamicObject salaryFileDyobj = salaryFileView.getModel().getDataEntity();
                    if (null != salaryFileDyobj) {
                        Map<String, Object> customParams = getCustomParams(salaryFileDyobj);
                        for (String pageNumber : ALL_EDIT_PAGES) {
                            IFormView view = childViewMap.get(pageNumber);
                            if (null != view) {
                                String pageFlex = SalaryFileUtils.getFlexByPageNumber(pageNumber);
                                // The primary key comes from the open child view; syncEmbedPage
                                // reopens it in view mode when that id is non-zero.
                                Long pkId = view.getModel().getDataEntity().getLong("id");
                                String pageId = syncEmbedPage(pageFlex, pageNumber, pkId, customParams);
                                // Re-embedded pages lose their modify, save and cancel buttons.
                                removeSaveStatusButton(pageId);
                            } else {
                                Map<String, Object> params = new HashMap<>(8);
                                String targetFlex = SalaryFileUtils.getFlexByPageNumber(pageNumber);
                                params.put("pageNumber", pageNumber);
                                params.put("targetFlex", targetFlex);
                                params.putAll(customParams);
                                // A page with no open view always gets the normal blank page here,
                                // even when the file status would select the abandoned one at bind
                                // time.
                                embedNullPage(targetFlex, "hsas_nullpage", params);
                            }
                        }
                        // Reopens the module panel with the updated record's person id and file
                        // id.
                        showRigthPage(salaryFileDyobj.getString("person.id"), salaryFileDyobj.getString("id"),
                                salaryFileDyobj.getString("status"));
                        // The preview page is refreshed in place rather than re-embedded, so its
                        // cached page id stays valid.
                        this.refreshPreviewView();
                        // Button and panel visibility are switched to the same state as a
                        // non-draft file at bind time.
                        this.getView().setVisible(Boolean.FALSE, new String[]{BTN_VALIDATE});
                        this.getView().setVisible(Boolean.TRUE, new String[]{PANEL_PAGE_RIGHT});
                        this.getView().showSuccessNotification(ResManager.loadKDString("生效成功！", "SingleAddPersonFilePlugin_2",
                                "swc-hsas-formplugin", new Object[0]));
                    }
                }
            }
        }
    }

    /**
     * 获取档案失效日期提示
     */
    private String getFileLoseEffectMsg(String salaryFileId) {
        // Re-reads the file rather than using view data, so the expiry date is checked against the
        // stored record.
        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        DynamicObject salaryFileDyobj = dataServiceHelper.queryOne(salaryFileId);
        Date bsled = salaryFileDyobj.getDate("bsled");
        // Only a date strictly before now yields a message; for example, a bsled of yesterday
        // returns the formatted warning, while a null or future date returns an empty string and
        // skips the confirmation.
        if (bsled != null && bsled.before(new Date())) {
            return String.format(ResManager.loadKDString("档案失效日期为%s，档案状态将更新为已失效，请确认是否继续？",
                    "SingleAddPersonFilePlugin_6", "swc-hsas-formplugin", new Object[0]),
                    SWCDateTimeUtils.getDateStrWithoutMin(bsled));
        }
        return "";
    }

    /**
     * 档案状态是否与页面打开时一致
     */
    private boolean isAlreadyValidate() {
        boolean isValidatePass = true;
        String salaryFileId = (String) this.getView().getFormShowParameter().getCustomParam("salaryfileid");
        // The expected status is the one passed in the show parameters when the page opened, not
        // the status cached in the page cache.
        String status = (String) this.getView().getFormShowParameter().getCustomParam("status");
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        DynamicObject salaryFileDyobj = serviceHelper.queryOne(salaryFileId);
        // A missing record, or any difference from the status passed in when the page opened,
        // makes the caller refresh and abort.
        if (null == salaryFileDyobj || !SWCStringUtils.equals(salaryFileDyobj.getString("status"), status)) {
            isValidatePass = false;
        }
        return isValidatePass;
    }

    /**
     * 档案是否锁定
     *
     * @return 锁定情况
     */
    private boolean isExistMutexLock() {
        boolean isMutexLock = false;
        String salaryFileId = (String) this.getView().getFormShowParameter().getCustomParam("salaryfileid");
        // A null id or the string "0" skips all lock checks and reports no lock.
        if (null != salaryFileId && !SWCStringUtils.equals(salaryFileId, "0")) {
            Map<String, Long> multiEntityPkIds = SalaryFileDBHelper.getInstance().queryAllSalaryFileRelatedPkId(salaryFileId);
            // Adds the salary file itself so its own modify lock is checked along with every
            // related entity.
            multiEntityPkIds.put("hsas_salaryfile", Long.valueOf(salaryFileId));
            if (!multiEntityPkIds.isEmpty()) {
                // The loop checks one entry per pass and returns at the start of the next pass
                // once a lock is found, so the result is true when any entity in the map is
                // locked.
                for (Map.Entry<String, Long> multiEntityPkEntrySet : multiEntityPkIds.entrySet()) {
                    if (isMutexLock) {
                        return isMutexLock;
                    }
                    isMutexLock = validateChildViewMutexLock(multiEntityPkEntrySet.getKey(), multiEntityPkEntrySet.getValue());
                }
            }
        }
        return isMutexLock;
    }

    /**
     * 验证子页锁，只能验证已存在的页
     *
     * @return 锁定情况
     */
    private boolean validateChildViewMutexLock(String entityId, Long pkId) {
        boolean isMutexLock = false;
        // Locks are looked up under the modify mutex group of the given entity, so locks held for
        // other operations are not seen here.
        String groupId = MutexHelper.getMutexGroupId(entityId, "modify");
        DataMutex dataMutex = DataMutex.create();

        try {
            // 使用当前锁获取接口对其进行判断
            Map<String, String> mutex = dataMutex.getLockInfo(String.valueOf(pkId), groupId, entityId);
            if (null != mutex && !mutex.isEmpty()) {
                isMutexLock = true;
            }
        } finally {
            // 最后需要归还锁资源
            try {
                // The mutex is closed in a finally block; a close failure is only logged, so the
                // computed result is still returned.
                dataMutex.close();
            } catch (IOException e) {
                log.error(e);
            }
        }

        return isMutexLock;
    }

    /**
     * 隐藏子页的修改、保存、取消按钮
     */
    private void removeSaveStatusButton(String pageId) {
        IFormView view = this.getView();
        // The child view is found by page id; null means the page is not currently open, and then
        // nothing is changed.
        IFormView childView = view.getView(pageId);
        if (null != childView) {
            childView.setVisible(Boolean.FALSE, new String[]{"advbar_modify", "advbar_save", "advbar_cancel"});
            // Sends the child view's pending visibility change to the client as part of this
            // form's response.
            view.sendFormAction(childView);
        }
    }

    /**
     * 刷新预览页面
     */
    private void refreshPreviewView() {
        IFormView view = this.getView();
        SWCPageCache pageCache = new SWCPageCache(view);
        // Null when embedAllChildPage has not cached the page ids, in which case nothing is
        // refreshed.
        Map<String, String> pageIds = (Map<String, String>) pageCache.get("pageids", Map.class);
        if (null != pageIds) {
            String previewPageId = pageIds.get("hsas_personfile_preview");
            IFormView previewView = view.getView(previewPageId);
            if (null != previewView) {
                // Reloads the preview page's view and pushes it to the client through this form.
                previewView.updateView();
                view.sendFormAction(previewView);
            }
        }
    }

    /**
     * 如果存在未保存的页面则提示用户，并不进行生效操作
     *
     * @param childViewMap 子视图map
     * @return 是否存在未保存的页面
     */
    private boolean isExistUnsavedPage(Map<String, IFormView> childViewMap) {
        boolean isExist = false;
        List<String> unsavedPages = new ArrayList<>();
        childViewMap.forEach((pageNumber, view) -> {
            OperationStatus viewStatus = view.getFormShowParameter().getStatus();
            // Any status other than VIEW, such as edit or add, counts as unsaved.
            if (viewStatus.compareTo(OperationStatus.VIEW) != 0) {
                unsavedPages.add(pageNumber);
            }
        });

        // Page numbers are turned into display names; for example, two unsaved pages named X and Y
        // produce the text X、Y followed by the error message.
        List<String> unsavedPageName = unsavedPages.stream()
                .map(SalaryFileUtils::getPageNameByPageNumber).collect(Collectors.toList());

        String notification = String.join("、", unsavedPageName);
        // With no unsaved page, no message is shown and false is returned.
        if (unsavedPageName.size() > 0) {
            this.getView().showErrorNotification(notification + ResManager.loadKDString("页面没有保存，不能进行生效操作！", "SingleAddPersonFilePlugin_4", "swc-hsas-formplugin", new Object[0]));
            isExist = true;
        }

        return isExist;
    }

    /**
     * 某人的某工资档案预览页
     *
     * @param personId     人员id
     * @param salaryFileId 工资档案id
     * @return 页面ID
     */
    private String embedSalaryFilePreview(String personId, String salaryFileId) {
        // The preview is placed in the infoflex container and receives only the person id and file
        // id; its page id is returned so it can be cached.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("infoflex");
        showParameter.setFormId("hsas_personfile_preview");
        showParameter.setCustomParam("personid", personId);
        showParameter.setCustomParam("salaryfileid", salaryFileId);
        showParameter.setSendToClient(true);
        this.getView().showForm(showParameter);
        return showParameter.getPageId();
    }

    /**
     * 嵌入空白页
     */
    private void embedNullPage(String targetKey, String pageNumber, Map<String, Object> customParams) {
        // Blank pages make their container collapsible, the opposite of asyncEmbedPage, which sets
        // it not collapsible before showing data.
        setParentAdvCollapsible(getView(), targetKey, Boolean.TRUE);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(targetKey);
        showParameter.setFormId(pageNumber);
        showParameter.setSendToClient(true);
        // Null custom params leave the show parameter without any custom params.
        if (customParams != null) {
            showParameter.setCustomParams(customParams);
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 同步嵌入相关页面
     */
    private String syncEmbedPage(String targetKey, String pageNumber, Long pkId, Map<String, Object> customParams) {
        // Unlike asyncEmbedPage, this neither changes the container's collapsible flag nor sets
        // send-to-client.
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(targetKey);
        showParameter.setFormId(pageNumber);
        showParameter.setCustomParams(customParams);
        // A null or zero id leaves the primary key and status unset, so the page opens without
        // loading a record.
        if (null != pkId && !pkId.equals(0L)) {// 已有数据以查看状态打开
            showParameter.setPkId(pkId);
            showParameter.setStatus(OperationStatus.VIEW);
        }
        this.getView().showForm(showParameter);
        return showParameter.getPageId();
    }

    /**
     * 异步嵌入相关页面，先将子页面设置为展开
     */
    private String asyncEmbedPage(String targetKey, String pageNumber, Long pkId, Map<String, Object> customParams) {
        // Containers that receive a data page are marked not collapsible before the page is shown.
        setParentAdvCollapsible(getView(), targetKey, Boolean.FALSE);

        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(targetKey);
        showParameter.setFormId(pageNumber);
        showParameter.setCustomParams(customParams);
        showParameter.setSendToClient(true);
        if (null != pkId && !pkId.equals(0L)) {// 已有数据以查看状态打开
            showParameter.setPkId(pkId);
            showParameter.setStatus(OperationStatus.VIEW);
        }
        this.getView().showForm(showParameter);
        return showParameter.getPageId();
    }

    /**
     * 构建子页面的自定义参数
     */
    private Map<String, Object> getCustomParams(DynamicObject salaryFileDyobj) {
        // Values are read through reference paths of the file record and passed to every child
        // page under fixed keys.
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("salaryfileid", salaryFileDyobj.getString("id"));
        customParams.put("personid", salaryFileDyobj.getString("person.id"));
        customParams.put("currency", salaryFileDyobj.getString("paysubject.currency.id"));
        // Status comes from the record passed in, so after an audit child pages receive the new
        // status, not the one cached at bind time.
        customParams.put("status", salaryFileDyobj.getString("status"));
        customParams.put("payrollgroupcountry", salaryFileDyobj.getString("payrollgroup.country.id"));
        customParams.put("org", salaryFileDyobj.getString("org.id"));
        customParams.put("country", salaryFileDyobj.getString("payrollregion.id"));
        return customParams;
    }

    /**
     * 查询所有的子页面
     */
    private Map<String, IFormView> getChildFormView() {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // Reads the page ids cached by embedAllChildPage; only page numbers whose views are found
        // are added to the result.
        Map<String, String> pageIdMap = (Map<String, String>) pageCache.get("pageids", Map.class);
        Map<String, IFormView> childViewMap = new HashMap<>(16);
        for (String pageNumber : ALL_EDIT_PAGES) {
            IFormView baseView = this.getView().getView(pageIdMap.get(pageNumber));
            if (baseView != null) {
                childViewMap.put(pageNumber, baseView);
            }
        }
        return childViewMap;
    }

    /**
     * 检查权限
     * @param permItemId 权限项编码
     * @param opName 操作名称
     * @param entityName 实体名称
     * @return 是否有权限
     */
    private boolean checkPermission(String permItemId, String opName, String entityName) {
        // The current user's id is checked against the given entity and permission item within the
        // fixed application id shown, which is passed as is.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        boolean hasPerm = SWCPermissionServiceHelper.hasPerm(userId.longValue(), "/UHMBBGZQ65X",
                entityName, permItemId);
        return hasPerm;
    }

    /**
     * Handles the answer to the expiry confirmation raised in validateSalaryFile; any other
     * callback id or a No answer does nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // 失效日期提示确认继续后执行生效
        if (SWCStringUtils.equals(EFFECT_FILE_CALLBACK, messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // The child views are collected again because the map built in afterDoOperation is not
            // kept between requests.
            Map<String, IFormView> childViewMap = getChildFormView();
            effectSalaryFile(childViewMap);
        }
    }

    /**
     * Writes the collapsible flag into the given container's control metadata; used by
     * embedNullPage and asyncEmbedPage.
     */
    private static void setParentAdvCollapsible(IFormView formView, String flexKey, Boolean collapsible) {
        Map<String, Object> map = new HashMap<>(1);
        map.put("collapsible", collapsible);
        formView.updateControlMetadata(flexKey, map);
    }

    /**
     * Uses the closed form's action id as a container key and marks that container collapsible.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        setViewCollapsible(this.getView(), actionId);
    }

    /**
     * Same metadata update as setParentAdvCollapsible, with the flag fixed to true.
     */
    private void setViewCollapsible(IFormView iFormView, String flexKey) {
        Map<String, Object> map = new HashMap<>(1);
        map.put("collapsible", Boolean.TRUE);
        iFormView.updateControlMetadata(flexKey, map);
    }
}
