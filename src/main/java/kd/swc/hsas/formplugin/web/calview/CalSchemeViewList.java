/*
 * Backs the list of personal calculation display schemes (entity hsas_calschemeview), letting a
 * user edit, delete, set or cancel a default, share, copy and manage shared schemes. Each click
 * handler checks the selection and permissions, reads the record by id and either shows a tip or
 * opens a confirm box with a callback id. confirmCallBack then routes on that id to the method
 * that does the write. The shared-scheme actions open a modal lookup list of hsas_calshareview,
 * and closedCallBack handles what it returns. After a write, refreshPage pushes a refresh into the
 * parent view through its page cache and two of its buttons, and the parent cache key changeDesc
 * decides whether setting a default needs a second confirm.
 */
package kd.swc.hsas.formplugin.web.calview;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.CalSchemeViewHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 * @Description 显示方案
 */
public class CalSchemeViewList extends AbstractListPlugin {

    /**
     * Resource project name passed to every ResManager.loadKDString call below.
     */
    private static final String SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";
    /**
     * Entity id of the personal schemes, used for every query, save and delete here and as the
     * form opened by skipConfigPage.
     */
    private static final String HSAS_CALSCHEME_VIEW = "hsas_calschemeview";
    private static final String ISDEFAULT = "isdefault";
    private static final String ISSYSDEFAULT = "issysdefault";
    /**
     * Permission item id passed to hasPerm in deleteCalView, together with the app id and this
     * entity.
     */
    private static final String DELETE_PERM = "4715e1f1000000ac";
    /**
     * Used only when a transaction in the share or delete paths is rolled back.
     */
    private static final Log logger = LogFactory.getLog(CalSchemeViewList.class);

    /**
     * @Description 监听事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The two card controls are routed through click, and the six toolbar items further down
        // are routed through itemClick.
        this.addClickListeners("modifyap");
        this.addClickListeners("carddelete");
        this.addItemClickListeners("setdefault");
        this.addItemClickListeners("canceldefault");
        this.addItemClickListeners(new String[]{"setshareview"});
        this.addItemClickListeners(new String[]{"copyshareview"});
        this.addItemClickListeners("cancelshareview");
        this.addItemClickListeners(new String[]{"manageshareview"});

    }

    /**
     * 点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the modifyap and carddelete keys do anything; any other clicked control is ignored
        // after the super call.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("modifyap".equals(key)) {
            modifyCalView();
        } else if ("carddelete".equals(key)) {
            deleteCalView();
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String opKey = evt.getItemKey();
        IListView listView = (IListView) this.getView();
        // The selection is read once and passed to the handlers that need it. Copy, cancel-share
        // and manage-share open lists and do not use it.
        ListSelectedRowCollection selectRows = listView.getSelectedRows();
        switch (opKey) {
            case "setdefault":
                setDefaultView(selectRows);
                break;
            case "canceldefault":
                cancelDefaultView(selectRows);
                break;
            case "setshareview":
                setShareView(selectRows);
                break;
            case "copyshareview":
                copyShareView();
                break;
            case "cancelshareview":
                // Passing false makes setListShowParam add a creator filter, so only the current
                // user's shared schemes are listed; manage passes true and lists all of them.
                cancelShareView(false);
                break;
            case "manageshareview":
                manageShareView(true);
                break;
            default:
                break;
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // Only the platform delete operation refreshes the parent view here. The card delete
        // button does not run an operation; it deletes in deleteCalViewById.
        String opKey = formOperate.getOperateKey();
        // 删除操作回调
        if ("delete".equals(opKey)) {
            // 刷新列表
            refreshPage();
        }
    }

    /**
     * 删除显示方案方法
     */
    private void deleteCalView() {
        // The user id comes from the request context as a string and is parsed to long. The
        // permission check comes first, so a user without it never sees the confirm box.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        boolean permFlag = SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X", HSAS_CALSCHEME_VIEW, DELETE_PERM);
        if (!permFlag) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限!", "CalSchemeViewList_16", SWC_HSAS_FORMPLUGIN, new Object[0]));
            return;
        }
        IListView listView = (IListView) this.getView();
        // 获取当前选中行id值
        Object focusRowPkId = listView.getFocusRowPkId();
        if (focusRowPkId == null) {
            return;
        }
        Long selectId = Long.valueOf(String.valueOf(focusRowPkId));
        QFilter filter = new QFilter("id", "=", selectId);
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper(HSAS_CALSCHEME_VIEW);
        // The record is re-read from the database, so the system and default flags come from
        // stored data, not from the list row.
        DynamicObject dynamicObject = swcDataServiceHelper.queryOne("id,number,name,isdefault,issysdefault,isshare", new QFilter[]{filter});
        boolean isdefault = dynamicObject.getBoolean(ISDEFAULT);
        boolean issysdefault = dynamicObject.getBoolean(ISSYSDEFAULT);
        // 如果由计算规则自动建立的方案不允许删除
        if (issysdefault) {
            this.getView().showErrorNotification(ResManager.loadKDString("不能删除通过计算规则自动建立的方案", "CalSchemeViewList_2", SWC_HSAS_FORMPLUGIN, new Object[0]));
            return;
        }
        String message = String.format(ResManager.loadKDString("删除默认方案后在查看核算列表时，会使用计算规则产生的系统显示方案，是否继续？", "CalSchemeViewList_3", SWC_HSAS_FORMPLUGIN, new Object[0]), dynamicObject.getString("number"), dynamicObject.getString("name"));
        // Both branches use the same callback id, so confirmCallBack deletes the same way
        // whichever warning text was shown.
        if (isdefault) {
            // 只有当场景为默认方案时，才提示用户会自动使用计算规则的系统显示方案
            this.getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleteview_confirmcallback"));
        } else {
            this.getView().showConfirm(ResManager.loadKDString("是否删除选中的显示方案？",
                    "CalSchemeViewList_4", SWC_HSAS_FORMPLUGIN, new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("deleteview_confirmcallback"));
        }
    }

    /**
     * 修改显示方案方法
     */
    private void modifyCalView() {
        IListView listView = (IListView) this.getView();

        // The selected row supplies only the caption of the new tab. The id comes from the focused
        // row, and nothing opens when no row is focused.
        ListSelectedRow listSelectedRow = listView.getCurrentSelectedRowInfo();
        // 获取当前选中行名称
        String captionName = listSelectedRow.getName();
        // 获取当前选中行id值
        Object focusRowPkId = listView.getFocusRowPkId();
        if (focusRowPkId == null) {
            return;
        }
        Long selectId = Long.valueOf(String.valueOf(focusRowPkId));
        skipConfigPage(selectId, captionName);
    }


    /**
     * 跳转配置方案页面
     *
     * @param pkId        主键ID
     * @param captionName 页面标题
     */
    private void skipConfigPage(long pkId, String captionName) {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        // The scheme opens in a new main tab in view status, so this list does not edit the record
        // itself.
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setCaption(captionName);
        baseShowParameter.setPkId(pkId);
        baseShowParameter.setFormId(HSAS_CALSCHEME_VIEW);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(baseShowParameter);
    }

    /**
     * 功能描述: 设置共享方案
     */
    private void setShareView(ListSelectedRowCollection selectRows) {
        // Unlike setDefaultView, any number of rows may be selected. The empty check runs before
        // the permission check, so an empty selection always gets the tip.
        if (selectRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据",
                    "CalSchemeViewList_6", SWC_HSAS_FORMPLUGIN, new Object[0]));
            return;
        }
        CalSchemeViewHelper calSchemeViewHelper = new CalSchemeViewHelper();
        boolean checkSharePerm = calSchemeViewHelper.checkSharePerm();
        if (!checkSharePerm) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限!", "CalSchemeViewList_16", SWC_HSAS_FORMPLUGIN, new Object[0]));
            return;
        }
        //判断当前选中的是否只有一条或者多条,如果当前方案是系统方案或者当前方案都是共享方案则不让重复提交
        if (selectRows.size() == 1) {
            Long selectId = getSelectId(selectRows);
            SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper(HSAS_CALSCHEME_VIEW);
            QFilter filter = new QFilter("id", "=", selectId);
            DynamicObject dynamicObject = swcDataServiceHelper.queryOne("id,number,isdefault,issysdefault,isshare", new QFilter[]{filter});
            boolean isSysDefaultFlag = dynamicObject.getBoolean(ISSYSDEFAULT);
            boolean isShareFlag = dynamicObject.getBoolean("isshare");
            if (isSysDefaultFlag) {
                this.getView().showTipNotification(ResManager.loadKDString("系统方案不可设为共享方案",
                        "CalSchemeViewList_7", SWC_HSAS_FORMPLUGIN, new Object[0]));
                return;
            }
            if (isShareFlag) {
                this.getView().showTipNotification(ResManager.loadKDString("当前方案已经是共享方案",
                        "CalSchemeViewList_8", SWC_HSAS_FORMPLUGIN, new Object[0]));
                return;
            } else {
                this.getView().showConfirm(ResManager.loadKDString("提交到共享方案中，其他用户可复制这条方案为自己的方案，是否继续？",
                        "CalSchemeViewList_9", SWC_HSAS_FORMPLUGIN, new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("setshare_confirmcallback"));
            }
        } else {
            this.getView().showConfirm(ResManager.loadKDString("提交到共享方案中，其他用户可复制这条方案为自己的方案，是否继续？",
                    "CalSchemeViewList_9", SWC_HSAS_FORMPLUGIN, new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("setshare_confirmcallback"));
        }
    }


    /**
     * @描述 设置为默认方案
     */
    private void setDefaultView(ListSelectedRowCollection selectRows) {
        if (selectRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据",
                    "CalSchemeViewList_10", SWC_HSAS_FORMPLUGIN, new Object[0]));
            return;
        }
        // Exactly one row is required, the same rule as checkIsSelect but with its own resource
        // ids.
        if (selectRows.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("最多只能选择一条执行的数据！",
                    "CalSchemeViewList_11", SWC_HSAS_FORMPLUGIN, new Object[0]));
            return;
        }
        CalSchemeViewHelper calSchemeViewHelper = new CalSchemeViewHelper();
        boolean checkDefaultPerm = calSchemeViewHelper.checkDefaultPerm();
        if (!checkDefaultPerm) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限!", "CalSchemeViewList_16", SWC_HSAS_FORMPLUGIN, new Object[0]));
            return;
        }
        Long selectId = getSelectId(selectRows);
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper(HSAS_CALSCHEME_VIEW);
        QFilter queryFilter = new QFilter("id", "=", selectId);
        DynamicObject dynamicObject = swcDataServiceHelper.queryOne("id,number,isdefault,issysdefault,isshare", new QFilter[]{queryFilter});
        boolean isdefault = dynamicObject.getBoolean(ISDEFAULT);
        boolean issysdefault = dynamicObject.getBoolean(ISSYSDEFAULT);
        // 如果由计算规则自动建立的方案不允许设置成默认方案
        if (issysdefault) {
            this.getView().showTipNotification(ResManager.loadKDString("当前方案是系统方案，不允许设置为默认方案",
                    "CalSchemeViewList_12", SWC_HSAS_FORMPLUGIN, new Object[0]));
            return;
        }
        //判断当前的是否为默认方案
        if (isdefault) {
            this.getView().showTipNotification(ResManager.loadKDString("当前方案已经是默认方案",
                    "CalSchemeViewList_13", SWC_HSAS_FORMPLUGIN, new Object[0]));
        } else {
            this.getView().showConfirm(ResManager.loadKDString("是否将当前选中方案设置为默认方案？设为默认方案后，核算任务列表会立刻使用当前显示方案",
                    "CalSchemeViewList_14", SWC_HSAS_FORMPLUGIN, new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(
                    "setdefault_confirmcallback"));
        }
    }


    /**
     * 复制到个人显示方案
     */
    private void copyShareView() {
        // No selection is needed. The copy list opens with flag true, so no creator filter is
        // applied.
        CalSchemeViewHelper calSchemeViewHelper = new CalSchemeViewHelper();
        //判断是否有共享方案的权限
        boolean checkSharePerm = calSchemeViewHelper.checkSharePerm();
        if (!checkSharePerm) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限!", "CalSchemeViewList_16", SWC_HSAS_FORMPLUGIN, new Object[0]));
            return;
        }
        // This form id also becomes the close-callback action id, which closedCallBack compares to
        // detect a copy.
        String copyFormId = "hsas_calcopyviewlist";
        String copyFormName = ResManager.loadKDString("复制显示方案", "CalSchemeViewList_15", SWC_HSAS_FORMPLUGIN, new Object[0]);
        setListShowParam(copyFormId, copyFormName, true);
    }

    /**
     * 撤销显示方案
     */
    private void cancelShareView(boolean flag) {
        // Gated by the share permission, the same check as setting and copying a share, not by the
        // manage permission.
        CalSchemeViewHelper calSchemeViewHelper = new CalSchemeViewHelper();
        //判断是否有共享方案的权限
        boolean checkSharePerm = calSchemeViewHelper.checkSharePerm();
        if (!checkSharePerm) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限!", "CalSchemeViewList_16", SWC_HSAS_FORMPLUGIN, new Object[0]));
            return;
        }
        String manageFormId = "hsas_calmanageviewlist";
        String manageFormName = ResManager.loadKDString("撤销显示方案", "CalSchemeViewList_17", SWC_HSAS_FORMPLUGIN, new Object[0]);
        setListShowParam(manageFormId, manageFormName, flag);
    }

    /**
     * 管理共享显示方案
     */
    private void manageShareView(boolean flag) {
        CalSchemeViewHelper calSchemeViewHelper = new CalSchemeViewHelper();
        //判断是否有管理共享方案的权限
        boolean checkManagePerm = calSchemeViewHelper.checkManagePerm();
        if (!checkManagePerm) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限!", "CalSchemeViewList_16", SWC_HSAS_FORMPLUGIN, new Object[0]));
            return;
        }
        String manageFormId = "hsas_calmanageviewlist";
        String manageFormName = ResManager.loadKDString("管理共享显示方案", "CalSchemeViewList_17", SWC_HSAS_FORMPLUGIN, new Object[0]);
        setListShowParam(manageFormId, manageFormName, flag);
    }


    /**
     * @描述 取消默认方案
     */
    private void cancelDefaultView(ListSelectedRowCollection selectRows) {
        boolean cancelFlag = checkIsSelect(selectRows);
        if (!cancelFlag) {
            return;
        }
        CalSchemeViewHelper calSchemeViewHelper = new CalSchemeViewHelper();
        //判断是否有设为默认方案或者取消默认的权限
        boolean checkDefaultPerm = calSchemeViewHelper.checkDefaultPerm();
        if (!checkDefaultPerm) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限!", "CalSchemeViewList_16", SWC_HSAS_FORMPLUGIN, new Object[0]));
            return;
        }
        Long selectId = getSelectId(selectRows);
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper(HSAS_CALSCHEME_VIEW);
        QFilter filter = new QFilter("id", "=", selectId);
        DynamicObject dynamicObject = swcDataServiceHelper.queryOne("id,number,isdefault,issysdefault,isshare", new QFilter[]{filter});
        boolean isdefault = dynamicObject.getBoolean(ISDEFAULT);
        boolean issysdefault = dynamicObject.getBoolean(ISSYSDEFAULT);
        // 计算规则自动生成的方案不可取消默认方案
        if (!issysdefault && isdefault) {
            this.getView().showConfirm(ResManager.loadKDString("取消默认方案后在查看核算列表时，会使用由计算规则产生的系统显示方案，是否继续？",
                    "CalSchemeViewList_19", SWC_HSAS_FORMPLUGIN, new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(
                    "canceldefault_confirmcallback"));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("当前方案不是默认方案，无法取消默认",
                    "CalSchemeViewList_18", SWC_HSAS_FORMPLUGIN, new Object[0]));
        }
    }


    /**
     * The first argument is both the list form id and the close-callback action id, the second is
     * the caption, and flag true means no creator filter. The bill form is fixed to
     * hsas_calshareview, so rows opened from the list are shared-scheme records.
     */
    private void setListShowParam(String manageFormId, String copyFormName, boolean flag) {
        ListShowParameter listShowParameter = new ListShowParameter();
        // Opens as a fixed-size modal, 960 by 580 pixels, with its title bar hidden.
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 设置列表表单标识
        listShowParameter.setFormId(manageFormId);
        // 设置单据标识
        listShowParameter.setBillFormId("hsas_calshareview");
        // 添加界面标题参数
        listShowParameter.setCaption(copyFormName);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        // 以查找模式打开
        listShowParameter.setLookUp(true);
        // 可多选
        listShowParameter.setMultiSelect(true);
        listShowParameter.setShowTitle(false);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        // Example: cancelShareView passes false, so the list shows only rows whose creator equals
        // the current user's id.
        if (!flag) {
            // 添加创建人的过滤
            long userId = Long.parseLong(RequestContext.get().getUserId());
            QFilter filter = new QFilter("creator", "=", userId);
            listFilterParameter.setFilter(filter);
        }
        listShowParameter.setListFilterParameter(listFilterParameter);
        // The form id is reused as the action id, so closedCallBack can tell the copy list apart
        // from the manage list.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, manageFormId));
        this.getView().showForm(listShowParameter);
    }


    /**
     * 获取选中的第一条数据的id
     */
    private Long getSelectId(ListSelectedRowCollection selectRows) {
        // Callers check that the selection is not empty first. With several rows, only the first
        // one's id is returned. The key is turned into a string and parsed, so a non-numeric key
        // throws NumberFormatException.
        ListSelectedRow listSelectedRow = selectRows.get(0);
        Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
        return Long.valueOf(String.valueOf(primaryKeyValue));
    }


    /**
     * Returns true only for exactly one selected row, and shows a tip for zero rows or for more
     * than one.
     */
    private boolean checkIsSelect(ListSelectedRowCollection selectRows) {
        if (selectRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据",
                    "CalSchemeViewList_20", SWC_HSAS_FORMPLUGIN, new Object[0]));
            return false;
        }
        if (selectRows.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("最多只能选择一条执行的数据！",
                    "CalSchemeViewList_21", SWC_HSAS_FORMPLUGIN, new Object[0]));
            return false;
        }
        return true;
    }


    /**
     * @描述 确认回调方法
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only a Yes result goes on to a write. Any other result closes the box and does nothing.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            String callBackId = messageBoxClosedEvent.getCallBackId();
            switch (callBackId) {
                case "deleteview_confirmcallback":
                    deleteCalViewById();
                    break;
                case "setdefault_confirmcallback":
                    // changeDesc stays empty when there is no parent view, and it is null when the
                    // parent cache has no value for the key.
                    String changeDesc = "";
                    IFormView parentView = this.getView().getParentView();
                    if (parentView != null) {
                        SWCPageCache pageCache = new SWCPageCache(parentView);
                        changeDesc = pageCache.get("changeDesc", String.class);
                    }
                    // A value longer than 8 characters, for example 9 or more, makes the helper
                    // show a second confirm. Its callback id,
                    // setdefaultdatachange_confirmcallback, comes back into this method and then
                    // applies the default. A null, empty or shorter value applies the default at
                    // once.
                    if (changeDesc != null && !changeDesc.isEmpty() && changeDesc.length() > 8) {
                        //检测到核算项目的数据发生了变更，提示用户确认
                        CalSchemeViewHelper helper = new CalSchemeViewHelper();
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("setdefaultdatachange_confirmcallback");
                        helper.showDataChangeInfo(confirmCallBacks, changeDesc, this.getView());
                    } else {
                        setDefaultConfirmCallBack();
                    }
                    break;
                case "setdefaultdatachange_confirmcallback":
                    setDefaultConfirmCallBack();
                    break;
                case "canceldefault_confirmcallback":
                    cancelDefaultView();
                    break;
                case "setshare_confirmcallback":
                    // The confirmed share runs inside one required transaction, so the share-table
                    // save and the personal-view save commit or roll back together. An exception
                    // marks the rollback, is logged and is shown to the user as an error
                    // notification.
                    TXHandle txHandle = TX.required();
                    try {
                        setShareConfirmCallBack();
                    } catch (Exception e) {
                        txHandle.markRollback();
                        logger.error(e);
                        this.getView().showErrorNotification(e.getMessage());
                    } finally {
                        txHandle.close();
                    }
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * @描述 设为默认方案确认回调
     */
    public void setDefaultConfirmCallBack() {
        CalSchemeViewHelper calSchemeViewHelper = new CalSchemeViewHelper();
        // The calculation rule id and its version are read from the view by the helper, then
        // passed with the user and the selected scheme id to dealDefaultViewCommonInfo.
        Long calRuleId = calSchemeViewHelper.getCalRuleId(this.getView());
        Long calRuleVId = calSchemeViewHelper.getCalRuleVId(this.getView());
        long userId = Long.parseLong(RequestContext.get().getUserId());
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        // The first checked row is read again when the user confirms. setDefaultView made sure
        // exactly one row was selected when the box opened.
        ListSelectedRow selectedRow = selectedRows.get(0);
        Object focusRowPkId = selectedRow.getPrimaryKeyValue();
        if (focusRowPkId != null) {
            Long selectId = Long.valueOf(String.valueOf(focusRowPkId));
            calSchemeViewHelper.dealDefaultViewCommonInfo(calRuleId, calRuleVId, userId, selectId);
            // The parent is refreshed after the success notice. Then changeDesc in the parent
            // cache is set to an empty string, so the next set-default skips the data-change
            // confirm until the parent stores a new value.
            this.getView().updateView();
            this.getView().showSuccessNotification(ResManager.loadKDString("设置为默认方案成功", "CalSchemeViewList_22", SWC_HSAS_FORMPLUGIN,
                    new Object[0]));
            refreshPage();
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                SWCPageCache grandParentPageCache = new SWCPageCache(parentView);
                grandParentPageCache.put("changeDesc", "");
            }
        }
    }

    /**
     * @description 确认回调 删除
     */
    private void deleteCalViewById() {
        // The focused row is read again at confirm time, and its raw key goes into the filter and
        // both deletes without conversion to Long.
        IListView listView = (IListView) this.getView();
        // 获取当前选中行id值
        Object focusRowPkId = listView.getFocusRowPkId();
        SWCDataServiceHelper calViewHelper = new SWCDataServiceHelper(HSAS_CALSCHEME_VIEW);
        SWCDataServiceHelper calShareViewHelper = new SWCDataServiceHelper("hsas_calshareview");
        QFilter filter = new QFilter("id", "=", focusRowPkId);
        DynamicObject dynamicObject = calViewHelper.queryOne("id,isdefault,isshare", new QFilter[]{filter});
        boolean isshare = dynamicObject.getBoolean("isshare");
        //如果为共享方案，则需要删除共享方案表和个人方案表的数据
        if (isshare) {
            TXHandle txHandle = TX.required();
            try {
                calShareViewHelper.deleteOne(focusRowPkId);
                calViewHelper.deleteOne(focusRowPkId);
            } catch (Exception e) {
                txHandle.markRollback();
                logger.error(e);
                this.getView().showErrorNotification(e.getMessage());
                // On failure, the return skips the refresh and the success notice, and the finally
                // block still closes the transaction handle.
                return;
            } finally {
                txHandle.close();
            }
        } else {
            calViewHelper.deleteOne(focusRowPkId);
        }
        // The flag comes from the record read before the delete. Deleting a default scheme changes
        // what the parent shows, so only then is the parent refreshed; the list itself is
        // refreshed on every successful path.
        boolean isdefault = dynamicObject.getBoolean(ISDEFAULT);
        if (isdefault) {
            refreshPage();
        }
        this.getView().invokeOperation("refresh");
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "CalSchemeViewList_22", SWC_HSAS_FORMPLUGIN,
                new Object[0]));

    }


    /**
     * @描述 取消默认方案确认回调
     */
    private void cancelDefaultView() {
        // The focused row is read again at confirm time. If no row is focused, nothing is saved
        // and no message is shown.
        IListView listView = (IListView) this.getView();
        // 获取当前选中行id值
        Object focusRowPkId = listView.getFocusRowPkId();
        if (focusRowPkId != null) {
            Long selectId = Long.valueOf(String.valueOf(focusRowPkId));
            QFilter filter = new QFilter("id", "=", selectId);
            SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper(HSAS_CALSCHEME_VIEW);
            DynamicObject dynamicObject = swcDataServiceHelper.queryOne("id,number,isdefault,issysdefault,isshare", new QFilter[]{filter});
            //取消默认方案
            dynamicObject.set(ISDEFAULT, "0");
            swcDataServiceHelper.saveOne(dynamicObject);
            // 刷新列表
            this.getView().invokeOperation("refresh");
            // 提示成功
            this.getView().showSuccessNotification(ResManager.loadKDString("取消默认方案成功", "CalSchemeViewList_29", SWC_HSAS_FORMPLUGIN, new Object[0]));
            // The parent is refreshed last, after the list refresh and the success notice, so it
            // picks up the scheme without the default.
            refreshPage();
        }
    }

    /**
     * 子页面关闭回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
        String actId = e.getActionId();
        // A child closed without data (returnData is null) leaves this view unchanged.
        if (returnData == null) {
            return;
        }
        String operakey = (String) returnData.get("operakey");
        // Only the copy list returning operakey btn_copy counts as a finished copy. Any other
        // returned data, from the manage list or the copy list, opens the shared record named by
        // operaresultId and operaresultName in a new tab.
        if ("hsas_calcopyviewlist".equals(actId) && ("btn_copy").equals(operakey)) {
            // 成功后刷新列表
            this.getView().invokeOperation("refresh");
            // 提示复制成功
            this.getView().showSuccessNotification(ResManager.loadKDString("复制为显示方案成功", "CalSchemeViewList_23",
                    SWC_HSAS_FORMPLUGIN, new Object[0]));
            return;
        }
        String name = (String) returnData.get("operaresultName");
        // The returned id is cast straight to Long, so the child must put a Long under this key.
        Long id = (Long) returnData.get("operaresultId");
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("hsas_calshareview");
        showParameter.setPkId(id);
        showParameter.setCaption(name);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }

    /**
     * @描述 设为共享方案确认回调
     */
    public void setShareConfirmCallBack() {
        IListView listView = (IListView) this.getView();
        // The selection is read at callback time, and every selected key is parsed to a Long for
        // one in-query.
        ListSelectedRowCollection selectRows = listView.getSelectedRows();
        // 获取当前选中行id值
        List<Long> selectId = new ArrayList<>();
        for (ListSelectedRow selectedRow : selectRows) {
            Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
            selectId.add(Long.valueOf(String.valueOf(primaryKeyValue)));
        }
        QFilter filter = new QFilter("id", "in", selectId);
        SWCDataServiceHelper calViewHelper = new SWCDataServiceHelper(HSAS_CALSCHEME_VIEW);
        // The header fields and the column entry fields are loaded together and handed to
        // setShareViewInfo to build each shared record.
        DynamicObject[] calViewDys = calViewHelper.query("id,number,name,isdefault,isshare,description,issysdefault,calrule,calrulev,"
                + "owner,operation,columnentryentity,isfreezecolumn,columnwidth,sort,sortpriority,isdisplay,fieldkey,calcolor,salaryitem", new QFilter[]{filter});
        List<DynamicObject> dynamicObjectList = new ArrayList<>();
        SWCDataServiceHelper calShareViewHelper = new SWCDataServiceHelper("hsas_calshareview");
        CalSchemeViewHelper calSchemeViewHelper = new CalSchemeViewHelper();
        String sysDefaultName = "";
        List<String> failList = new ArrayList<>();
        // 可能传过来的是多数据
        for (DynamicObject calViewDy : calViewDys) {
            boolean isSysDefault = calViewDy.getBoolean(ISSYSDEFAULT);
            boolean isShare = calViewDy.getBoolean("isshare");
            // The name is read again for each row and used only in that row's failure message.
            sysDefaultName = calViewDy.getString("name");
            // A row that is both a system scheme and already shared adds two failure lines but is
            // counted once as a failure, so failList can be longer than failSize.
            if (isSysDefault) {
                String format = ResManager.loadKDString("%s系统方案不允许设置共享", "CalSchemeViewList_25", SWC_HSAS_FORMPLUGIN, new Object[0]);
                failList.add(String.format(format, sysDefaultName));
            }
            if (isShare) {
                String format = ResManager.loadKDString("%s已经是共享方案", "CalSchemeViewList_26", SWC_HSAS_FORMPLUGIN, new Object[0]);
                failList.add(String.format(format, sysDefaultName));
            }
            if (!isSysDefault && !isShare) {
                // Only rows that are neither system nor shared produce a shared record; the third
                // argument is passed as null.
                DynamicObject calViewDynamicObject = calSchemeViewHelper.setShareViewInfo(calShareViewHelper, calViewDy, null);
                dynamicObjectList.add(calViewDynamicObject);
            }
        }
        // The list is copied into an array because save takes an array.
        DynamicObject[] calShareViewDys = new DynamicObject[dynamicObjectList.size()];
        int index = 0;
        for (DynamicObject dynamicObject : dynamicObjectList) {
            calShareViewDys[index++] = dynamicObject;
        }
        //先保存共享方案
        calShareViewHelper.save(calShareViewDys);
        //再保存个人方案
        calViewHelper.save(calViewDys);
        int totalSize;
        int successSize;
        // With one selected row, success is shown without checking failList. setShareView has
        // already turned away a single system or shared row.
        if (selectRows.size() == 1) {
            // 提示成功
            this.getView().showSuccessNotification(ResManager.loadKDString("设置为共享方案成功", "CalSchemeViewList_24", SWC_HSAS_FORMPLUGIN,
                    new Object[0]));
        } else {
            successSize = dynamicObjectList.size();
            totalSize = calViewDys.length;
            // Example: 5 rows queried and 3 eligible gives failSize 2. The result form then shows
            // the title filled with 5, 3 and 2, plus the failure lines.
            int failSize = totalSize - successSize;
            if (failSize == 0) {
                // 提示成功
                this.getView().showSuccessNotification(ResManager.loadKDString("设置为共享方案成功", "CalSchemeViewList_24", SWC_HSAS_FORMPLUGIN,
                        new Object[0]));
            } else {
                //弹出失败弹框提醒用户失败明细
                String title = ResManager.loadKDString("共%d个方案，成功%d个，失败%d个", "CalSchemeViewList_28", SWC_HSAS_FORMPLUGIN, new Object[0]);
                String titleMessage = String.format(title, totalSize, successSize, failSize);
                // The helper builds the form parameters for an operation-result dialog from a
                // caption, the summary title and the failure lines.
                FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(
                        ResManager.loadKDString("设为共享方案", "CalSchemeViewList_27", SWC_HSAS_FORMPLUGIN, new Object[0]),
                        titleMessage, failList);
                this.getView().showForm(parameters);
            }
        }
    }

    /**
     * 功能描述: 刷新页面
     */
    private void refreshPage() {
        // Without a parent view, nothing is refreshed.
        if (this.getView().getParentView() != null) {
            SWCPageCache grandParentPageCache = new SWCPageCache(this.getView().getParentView());
            // 标识是否由于切换显示方案造成的数据刷新
            grandParentPageCache.put("isclearentryState", "true");
            // On the parent, getDataChanged is clicked before refresh. sendFormAction is then
            // called on the parent, so its changes are sent back from this view's request.
            Button getDataChanged = (Button) this.getView().getParentView().getControl("getDataChanged");
            getDataChanged.click();
            Button btnRefresh = (Button) this.getView().getParentView().getControl("refresh");
            btnRefresh.click();
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

}
