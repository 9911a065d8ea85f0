/*
 * Loads, shows and guards the results grid of a payroll calculation task, with the grid columns
 * and rows built in code instead of bound to a data model. The task id and display flags come from
 * the form's custom parameters. One combined QFilter, built from the filter panel, permissions,
 * cached ids, result cover and the task's org and period, is used to count summary rows, load one
 * page of them and their proration detail rows, and collect selected or all record ids.
 * rebuildGrid runs the display in a fixed order: column metadata to the client, page clamping, row
 * data, currency format, then row locking. Other members check task status before operations, read
 * or take the task's view mutex, run operations on hsas_caltable and show their results, and track
 * edited cells in the page cache.
 */
package kd.swc.hsas.formplugin.web.cal;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsas.business.cal.helper.CalSchemeViewHelper;
import kd.swc.hsas.business.cal.helper.HSASCalListFilterParser;
import kd.swc.hsas.business.cal.helper.HSASCalListHelper;
import kd.swc.hsas.business.cal.service.HSASCalListService;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsas.common.dto.HSASPager;
import kd.swc.hsas.common.enums.CalStateEnum;
import kd.swc.hsas.common.enums.PayStateEnum;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCMultithreadedQueryService;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.SWCCurrencyType;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCGridUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Every helper is protected so that list forms for calculation results can extend this plugin and
 * override hooks such as getDataCount, createColumnMeta or getQueryFilters while keeping the same
 * rebuild sequence.
 */
public class AbstractHSASCalTableListBasePlugin extends AbstractListPlugin {
    /**
     * Shared static logger for the whole class; rebuildGrid writes step markers to it and doLock
     * writes the edit flag and the locked row indexes.
     */
    protected static final Log logger = LogFactory.getLog(AbstractHSASCalTableListBasePlugin.class);
    protected static final String KEY_SHOWSET = "showset";
    protected static final String KEY_CALSTATE = "calstate";
    protected static final String KEY_ENTRYENTITY = "entryentity";
    protected static final String KEY_CALTASK = "caltask";
    protected static final String KEY_TASKSTATUS = "taskstatus";
    protected static final String KEY_CALPERSONCOUNT = "calpersoncount";
    protected static final String KEY_PAYSTATE = "paystate";
    protected static final String KEY_SALARYFILE_NUMBER = "salaryfile.number";
    protected static final String OP_PARAM_CONTINUE = "cp";
    protected static final String OP_PARAM_AFTERCONFIRM = "afterconfirm";
    protected static final String DELCALPERSON = "delcalperson";
    /**
     * Width given to item columns when the calculation scheme view has no entry for the item or
     * leaves its column width empty.
     */
    protected static final LocaleString ITEM_DEFAULT_WIDTH = new LocaleString("120px");
    protected static final String KEY_SHOWALL = "showall";
    protected static final String KEY_EXPENDALL = "expendall";

    /**
     * Control keys that setAllEnable switches on or off together; the grid key "entryentity" and
     * "showset" are in the list, so disabling also makes the grid and the display settings
     * unavailable, not just the toolbar buttons.
     */
    protected static final String[] KEYARRAY_LOCK = {"addcalperson", "delcalperson", "save", "import", "export",
        "importdetails", "cal", "calculator", "audit", "allaudit", "unaudit", "allunaudit", "approveopt", "approve",
        "approveall", "disapprove", "disapproveall", "createapprove", "createapproveall", "showapprovedetail",
        "createpay", "createpayall", "showpaydetail", "createallot", "createallallot", "delallot", "delallallot",
        "viewAllotDetail", "viewFeedback", "finish", "finishall", "revoke", "revokeall", "entryentity", "showset",
        "calschemeview", "refresh", "calall", "viewcalreporthis", "createapprove", "createapproveall",
        "showapprovedetail", "addcalpersonbyrule", "createsalary", "allcreatesalary", "recoverysalary",
        "allrecoverysalary", "checkall", "check", "viewitemproration", "calresultcover", "viewcalitemoperatelog",
        "viewcalresultcoverdata"};

    protected static final boolean hasSummary = false;

    /**
     * Reads a custom parameter from the form show parameter and supplies a default when the opener
     * did not pass it: isEdit false, isSplitPage true, isShowNotCover true, resultCovered false,
     * and an empty set for the two column sets. Callers unbox the Boolean values directly, so
     * these defaults keep them from failing when the parameter is absent. Any other name that is
     * absent comes back as null.
     */
    protected Object getCustomParam(String name) {
        Object param = this.getView().getFormShowParameter().getCustomParam(name);
        if (param == null) {
            switch (name) {
                case "isEdit":
                    param = Boolean.FALSE;
                    break;
                case "isSplitPage":
                    param = Boolean.TRUE;
                    break;
                case "isShowNotCover":
                    param = Boolean.TRUE;
                    break;
                case "resultCovered":
                    param = Boolean.FALSE;
                    break;
                case "notShowColumns":
                case "editColumns":
                    param = new HashSet<String>(16);
                    break;
                default:
                    break;
            }
        } else {
            switch (name) {
                case "notShowColumns":
                case "editColumns":
                    // The two column sets arrive as Base64 strings and are deserialized here;
                    // callers cast the result to a Set of column keys, so the opener must have
                    // serialized a Set.
                    param = SerializationUtils.deSerializeFromBase64(String.valueOf(param));
                    break;
                default:
                    break;
            }
        }
        return param;
    }

    /**
     * Checks whether the operation key may run on the current task. It reads only the task status
     * of the task whose id is in "payrolltaskdataid". A missing task shows an error and returns
     * false. Otherwise the closed state is checked here and, if that passes, the disused state in
     * checkTaskCalStatus. Keys are matched exactly as given, so most are the "donothing_" prefixed
     * keys, while approval and pay keys are bare.
     */
    protected boolean checkTaskOperation(String key) {
        Long payrolltaskId = (Long)this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        DynamicObject task = CalPayrollTaskHelper.queryOriginalTaskInfoById("taskstatus", payrolltaskId);
        if (task == null) {
            this.getView()
                .showErrorNotification(ResManager.loadKDString("当前核算任务可能被删除,请检查。",
                    "AbstractHSASCalTableListBasePlugin_6", "swc-hsas-formplugin", new Object[0]));
            return false;
        } else {
            boolean checkFlag = true;
            String errorMessage = null;
            // Being closed blocks only the keys listed in this switch; the default branch sets the
            // flag back to true, so any other key on a closed task goes on to the disused check.
            if (CalPayrollTaskStateEnum.CLOSED.getCode().equals(task.getString("taskstatus"))) {
                checkFlag = false;
                String confirmMessage;
                switch (key) {
                    case "donothing_addcalperson":
                    case "donothing_addcalpersonbyrule":
                        errorMessage = ResManager.loadKDString("核算任务已经关闭，不能再添加核算人员。",
                            "AbstractHSASCalTableListBasePlugin_7", "swc-hsas-formplugin", new Object[0]);
                        break;
                    case "donothing_delcalperson":
                        errorMessage = ResManager.loadKDString("核算任务已经关闭，不能删除核算人员。",
                            "AbstractHSASCalTableListBasePlugin_8", "swc-hsas-formplugin", new Object[0]);
                        break;
                    case "donothing_calresultcover":
                        errorMessage = ResManager.loadKDString("核算任务已经关闭，不能再做计算结果覆盖操作。",
                            "AbstractHSASCalTableListBasePlugin_9", "swc-hsas-formplugin", new Object[0]);
                        break;
                    case "donothing_import":
                        errorMessage = ResManager.loadKDString("核算任务已经关闭，不能再引入核算结果。",
                            "AbstractHSASCalTableListBasePlugin_10", "swc-hsas-formplugin", new Object[0]);
                        break;
                    case "donothing_cal":
                        errorMessage = ResManager.loadKDString("核算任务已经关闭，不能再做计算操作。",
                            "AbstractHSASCalTableListBasePlugin_11", "swc-hsas-formplugin", new Object[0]);
                        break;
                    case "donothing_calall":
                        errorMessage = ResManager.loadKDString("核算任务已经关闭，不能再做计算操作。",
                            "AbstractHSASCalTableListBasePlugin_11", "swc-hsas-formplugin", new Object[0]);
                        break;
                    case "donothing_audit":
                        errorMessage = ResManager.loadKDString("核算任务已经关闭，不能再做审核操作。",
                            "AbstractHSASCalTableListBasePlugin_12", "swc-hsas-formplugin", new Object[0]);
                        break;
                    case "donothing_allaudit":
                        errorMessage = ResManager.loadKDString("核算任务已经关闭，不能再做审核操作。",
                            "AbstractHSASCalTableListBasePlugin_12", "swc-hsas-formplugin", new Object[0]);
                        break;
                    case "donothing_unaudit":
                        errorMessage = ResManager.loadKDString("核算任务已经关闭，不能再做反审核操作。",
                            "AbstractHSASCalTableListBasePlugin_13", "swc-hsas-formplugin", new Object[0]);
                        break;
                    case "donothing_allunaudit":
                        errorMessage = ResManager.loadKDString("核算任务已经关闭，不能再做反审核操作。",
                            "AbstractHSASCalTableListBasePlugin_13", "swc-hsas-formplugin", new Object[0]);
                        break;
                    case "approve":
                        errorMessage = ResManager.loadKDString("核算任务已经关闭，不能再做审批操作。",
                            "AbstractHSASCalTableListBasePlugin_14", "swc-hsas-formplugin", new Object[0]);
                        break;
                    case "approveall":
                        errorMessage = ResManager.loadKDString("核算任务已经关闭，不能再做审批操作。",
                            "AbstractHSASCalTableListBasePlugin_14", "swc-hsas-formplugin", new Object[0]);
                        break;
                    case "disapprove":
                        errorMessage = ResManager.loadKDString("核算任务已经关闭，不能再做反审批操作。",
                            "AbstractHSASCalTableListBasePlugin_15", "swc-hsas-formplugin", new Object[0]);
                        break;
                    case "disapproveall":
                        errorMessage = ResManager.loadKDString("核算任务已经关闭，不能再做反审批操作。",
                            "AbstractHSASCalTableListBasePlugin_15", "swc-hsas-formplugin", new Object[0]);
                        break;
                    case "donothing_deldetail":
                        errorMessage = ResManager.loadKDString("核算任务已经关闭，不能再做反审批操作。",
                            "AbstractHSASCalTableListBasePlugin_15", "swc-hsas-formplugin", new Object[0]);
                        break;
                    case "donothing_deldetailall":
                        errorMessage = ResManager.loadKDString("核算任务已经关闭，不能再做反审批操作。",
                            "AbstractHSASCalTableListBasePlugin_15", "swc-hsas-formplugin", new Object[0]);
                        break;
                    // Revoking on a closed task is not refused outright: the user gets an
                    // OK/Cancel prompt that asks whether to reopen the task first and then revoke
                    // the finish, and the answer comes back under the callback id
                    // "revokeCallBack".
                    case "donothing_revoke":
                        if (CalPayrollTaskStateEnum.CLOSED.getCode().equals(task.getString("taskstatus"))) {
                            confirmMessage = ResManager.loadKDString(
                                "核算任务已经关闭，是否先对核算任务撤销关闭，再对核算记录撤销结束？",
                                "AbstractHSASCalTableListBasePlugin_17", "swc-hsas-formplugin", new Object[0]);
                            this.getView().showConfirm(confirmMessage, MessageBoxOptions.OKCancel,
                                new ConfirmCallBackListener("revokeCallBack"));
                            checkFlag = false;
                        }
                        break;
                    // Same prompt as the single revoke, but the answer comes back under
                    // "revokeAllCallBack", so the handler can tell the row action from the
                    // all-rows action.
                    case "donothing_revokeall":
                        if (CalPayrollTaskStateEnum.CLOSED.getCode().equals(task.getString("taskstatus"))) {
                            confirmMessage = ResManager.loadKDString(
                                "核算任务已经关闭，是否先对核算任务撤销关闭，再对核算记录撤销结束？",
                                "AbstractHSASCalTableListBasePlugin_17", "swc-hsas-formplugin", new Object[0]);
                            this.getView().showConfirm(confirmMessage, MessageBoxOptions.OKCancel,
                                new ConfirmCallBackListener("revokeAllCallBack"));
                            checkFlag = false;
                        }
                        break;
                    case "createpay":
                        errorMessage = ResManager.loadKDString("核算任务已经关闭，不能再生成发放明细。",
                            "AbstractHSASCalTableListBasePlugin_34", "swc-hsas-formplugin", new Object[0]);
                        break;
                    case "createpayall":
                        errorMessage = ResManager.loadKDString("核算任务已经关闭，不能再生成发放明细。",
                            "AbstractHSASCalTableListBasePlugin_34", "swc-hsas-formplugin", new Object[0]);
                        break;
                    case "donothing_createallot":
                        errorMessage = ResManager.loadKDString("核算任务已经关闭，不能再做生成分摊明细操作。",
                            "AbstractHSASCalTableListBasePlugin_38", "swc-hsas-formplugin", new Object[0]);
                        break;
                    case "donothing_createallallot":
                        errorMessage = ResManager.loadKDString("核算任务已经关闭，不能再做生成分摊明细操作。",
                            "AbstractHSASCalTableListBasePlugin_38", "swc-hsas-formplugin", new Object[0]);
                        break;
                    case "donothing_delallot":
                        errorMessage = ResManager.loadKDString("核算任务已经关闭，不能再做删除分摊明细操作。",
                            "AbstractHSASCalTableListBasePlugin_39", "swc-hsas-formplugin", new Object[0]);
                        break;
                    case "donothing_delallallot":
                        errorMessage = ResManager.loadKDString("核算任务已经关闭，不能再做删除分摊明细操作。",
                            "AbstractHSASCalTableListBasePlugin_39", "swc-hsas-formplugin", new Object[0]);
                        break;
                    default:
                        checkFlag = true;
                }
            }

            // For the two revoke keys errorMessage stays null and a confirm is already on screen,
            // so no error notification is shown; false is still returned so the operation waits
            // for the user's answer.
            if (!checkFlag) {
                if (!"donothing_revoke".equals(key) && !"donothing_revokeall".equals(key)) {
                    this.getView().showErrorNotification(errorMessage);
                }
                return checkFlag;
            } else {
                // A task that is not closed, or a key not blocked by closing, must still pass the
                // disused check before the operation goes ahead.
                return this.checkTaskCalStatus(task, key);
            }
        }
    }

    /**
     * Second status gate, for a task in the DISUSED state: each listed key gets its own error text
     * and false is returned. Unlike the closed check it also covers save, export and finish, and
     * treats revoke as a plain error with no prompt. Keys not listed fall to the default branch
     * and pass. The task object is the one already loaded by checkTaskOperation, so no second
     * query is made.
     */
    private boolean checkTaskCalStatus(DynamicObject task, String key) {
        String errorMessage = null;
        boolean checkFlag = true;
        if (CalPayrollTaskStateEnum.DISUSED.getCode().equals(task.getString("taskstatus"))) {
            checkFlag = false;
            switch (key) {
                case "donothing_addcalperson":
                case "donothing_addcalpersonbyrule":
                    errorMessage = ResManager.loadKDString("核算任务已废弃，不能再添加核算人员。",
                        "AbstractHSASCalTableListBasePlugin_18", "swc-hsas-formplugin", new Object[0]);
                    break;
                case "donothing_delcalperson":
                    errorMessage = ResManager.loadKDString("核算任务已废弃，不能删除核算人员。",
                        "AbstractHSASCalTableListBasePlugin_19", "swc-hsas-formplugin", new Object[0]);
                    break;
                case "donothing_save":
                    errorMessage = ResManager.loadKDString("核算任务已废弃，不能修改核算结果。",
                        "AbstractHSASCalTableListBasePlugin_20", "swc-hsas-formplugin", new Object[0]);
                    break;
                case "donothing_import":
                    errorMessage = ResManager.loadKDString("核算任务已废弃，不能再引入核算结果。",
                        "AbstractHSASCalTableListBasePlugin_21", "swc-hsas-formplugin", new Object[0]);
                    break;
                case "donothing_export":
                    errorMessage = ResManager.loadKDString("核算任务已废弃，不能再做引出操作。",
                        "AbstractHSASCalTableListBasePlugin_37", "swc-hsas-formplugin", new Object[0]);
                    break;
                case "donothing_cal":
                    errorMessage = ResManager.loadKDString("核算任务已废弃，不能再做计算操作。",
                        "AbstractHSASCalTableListBasePlugin_22", "swc-hsas-formplugin", new Object[0]);
                    break;
                case "donothing_calall":
                    errorMessage = ResManager.loadKDString("核算任务已废弃，不能再做计算操作。",
                        "AbstractHSASCalTableListBasePlugin_22", "swc-hsas-formplugin", new Object[0]);
                    break;
                case "donothing_audit":
                    errorMessage = ResManager.loadKDString("核算任务已废弃，不能再做审核操作。",
                        "AbstractHSASCalTableListBasePlugin_23", "swc-hsas-formplugin", new Object[0]);
                    break;
                case "donothing_allaudit":
                    errorMessage = ResManager.loadKDString("核算任务已废弃，不能再做审核操作。",
                        "AbstractHSASCalTableListBasePlugin_23", "swc-hsas-formplugin", new Object[0]);
                    break;
                case "donothing_unaudit":
                    errorMessage = ResManager.loadKDString("核算任务已废弃，不能再做反审核操作。",
                        "AbstractHSASCalTableListBasePlugin_24", "swc-hsas-formplugin", new Object[0]);
                    break;
                case "donothing_allunaudit":
                    errorMessage = ResManager.loadKDString("核算任务已废弃，不能再做反审核操作。",
                        "AbstractHSASCalTableListBasePlugin_24", "swc-hsas-formplugin", new Object[0]);
                    break;
                case "approve":
                    errorMessage = ResManager.loadKDString("核算任务已废弃，不能再做审批操作。",
                        "AbstractHSASCalTableListBasePlugin_25", "swc-hsas-formplugin", new Object[0]);
                    break;
                case "approveall":
                    errorMessage = ResManager.loadKDString("核算任务已废弃，不能再做审批操作。",
                        "AbstractHSASCalTableListBasePlugin_25", "swc-hsas-formplugin", new Object[0]);
                    break;
                case "disapprove":
                    errorMessage = ResManager.loadKDString("核算任务已废弃，不能再做反审批操作。",
                        "AbstractHSASCalTableListBasePlugin_26", "swc-hsas-formplugin", new Object[0]);
                    break;
                case "disapproveall":
                    errorMessage = ResManager.loadKDString("核算任务已废弃，不能再做反审批操作。",
                        "AbstractHSASCalTableListBasePlugin_26", "swc-hsas-formplugin", new Object[0]);
                    break;
                case "donothing_deldetail":
                    errorMessage = ResManager.loadKDString("核算任务已废弃，不能再做反审批操作。",
                        "AbstractHSASCalTableListBasePlugin_26", "swc-hsas-formplugin", new Object[0]);
                    break;
                case "donothing_deldetailall":
                    errorMessage = ResManager.loadKDString("核算任务已废弃，不能再做反审批操作。",
                        "AbstractHSASCalTableListBasePlugin_26", "swc-hsas-formplugin", new Object[0]);
                    break;
                case "donothing_finish":
                    errorMessage = ResManager.loadKDString("核算任务已废弃，不能再做结束操作。",
                        "AbstractHSASCalTableListBasePlugin_27", "swc-hsas-formplugin", new Object[0]);
                    break;
                case "donothing_revoke":
                    errorMessage = ResManager.loadKDString("核算任务已废弃，不能再做撤销结束操作。",
                        "AbstractHSASCalTableListBasePlugin_28", "swc-hsas-formplugin", new Object[0]);
                    break;
                case "donothing_revokeall":
                    errorMessage = ResManager.loadKDString("核算任务已废弃，不能再做撤销结束操作。",
                        "AbstractHSASCalTableListBasePlugin_28", "swc-hsas-formplugin", new Object[0]);
                    break;
                case "donothing_createallot":
                    errorMessage = ResManager.loadKDString("核算任务已废弃，不能再做生成分摊明细操作。",
                        "AbstractHSASCalTableListBasePlugin_29", "swc-hsas-formplugin", new Object[0]);
                    break;
                case "donothing_createallallot":
                    errorMessage = ResManager.loadKDString("核算任务已废弃，不能再做生成分摊明细操作。",
                        "AbstractHSASCalTableListBasePlugin_29", "swc-hsas-formplugin", new Object[0]);
                    break;
                case "donothing_delallot":
                    errorMessage = ResManager.loadKDString("核算任务已废弃，不能再做删除分摊明细操作。",
                        "AbstractHSASCalTableListBasePlugin_30", "swc-hsas-formplugin", new Object[0]);
                    break;
                case "donothing_delallallot":
                    errorMessage = ResManager.loadKDString("核算任务已废弃，不能再做删除分摊明细操作。",
                        "AbstractHSASCalTableListBasePlugin_30", "swc-hsas-formplugin", new Object[0]);
                    break;
                case "createpay":
                    errorMessage = ResManager.loadKDString("核算任务已废弃，不能再生成发放明细。",
                        "AbstractHSASCalTableListBasePlugin_35", "swc-hsas-formplugin", new Object[0]);
                    break;
                case "createpayall":
                    errorMessage = ResManager.loadKDString("核算任务已废弃，不能再生成发放明细。",
                        "AbstractHSASCalTableListBasePlugin_35", "swc-hsas-formplugin", new Object[0]);
                    break;
                default:
                    checkFlag = true;
            }
        }

        // The notification is shown only when a listed key was blocked, so keys that pass produce
        // no message.
        if (!checkFlag) {
            this.getView().showErrorNotification(errorMessage);
        }

        return checkFlag;
    }

    /**
     * Asks the list service for the entity type built for this task and page; buildDirtyPropNames
     * resolves changed column keys to properties through it, so the keys kept in "changeColumn"
     * must be property names of this type. Unboxing the task id requires the "payrolltaskdataid"
     * parameter to be present.
     */
    protected MainEntityType getEntityType() {
        long taskId = this.getCalTaskId();
        String pageId = this.getView().getPageId();
        HSASCalListService service = new HSASCalListService();
        MainEntityType mainEntityType = service.getNewEntityType(taskId, pageId);
        return mainEntityType;
    }

    /**
     * Called when another user holds the list's mutex: all lockable controls are disabled first
     * and then an error tells the user the list is view-only. If the lock holder's name cannot be
     * found, for example because the user record is missing, a text without a name is used.
     */
    protected void showDataMutexNotification(String lockUserid) {
        this.setAllEnable(false);
        String userName = this.getUserNameById(lockUserid);
        String errorMsg;
        if (SWCStringUtils.isEmpty(userName)) {
            errorMsg =
                ResManager.loadKDString("有用户正在编辑此核算列表，仅允许查看，不允许修改", "AbstractHSASCalTableListBasePlugin_31",
                    "swc-hsas-formplugin", new Object[0]);
            this.getView().showErrorNotification(errorMsg);
        } else {
            String format =
                ResManager.loadKDString("%s正在编辑此核算列表，仅允许查看，不允许修改", "AbstractHSASCalTableListBasePlugin_32", "swc-hsas-formplugin", new Object[0]);
            errorMsg = String.format(format, userName);
            this.getView().showErrorNotification(errorMsg);
        }

    }

    /**
     * Disables all lockable controls and tells the user that calculation persons are still being
     * added to the task, naming the task by the number passed in "payrolltaskdatanumber".
     */
    protected void showIsAddingPersonNotification() {
        this.setAllEnable(false);
        String format =
            ResManager.loadKDString("%s：该薪资核算任务正在添加核算人员，暂不允许进行任何操作。", "AbstractHSASCalTableListBasePlugin_41", "swc-hsas-formplugin",
                new Object[0]);
        String errorMsg = String.format(format, this.getCalTaskNumber());
        this.getView().showErrorNotification(errorMsg);
    }

    /**
     * Builds the one filter used for counting, paging and selecting. The filter panel's scheme,
     * fast and custom filters are parsed, and the scheme parser also gets the grid item info and
     * currency type so it can filter on item columns. The task id filter is the seed; permission,
     * panel, id list, result cover and org/period filters are ANDed onto it in that order, and
     * parts that are null are skipped. The result is a one-element array, and callers read
     * filters[0].
     */
    protected QFilter[] getQueryFilters() {
        HSASCalListFilterParser parser = new HSASCalListFilterParser();
        Long calTaskId = this.getCalTaskId();
        HSASCalListHelper helper = new HSASCalListHelper();
        Map<String, Map<String, Object>> gridItemInfo = helper.getGridItemInfo(calTaskId, this.getView().getPageId());
        HSASCalListService service = new HSASCalListService();
        int currencyType = service.getCurrencyType(calTaskId, this.getView());
        FilterContainer filterContainer = (FilterContainer)this.getControl("filtercontainerap");
        Map<String, List<Map<String, List<Object>>>> filterValues =
            filterContainer.getCachedFilterValues().createMapFilterValues();
        List<LinkedHashMap<String, List<Object>>> schemeFilter = new ArrayList();
        List<LinkedHashMap<String, List<Object>>> fastFilter = new ArrayList();
        List<LinkedHashMap<String, List<Object>>> customFilter = new ArrayList();
        // A filter group that the panel did not send keeps its empty list, so the parser gets no
        // conditions for it instead of a null.
        if (filterValues.get("schemefilter") != null) {
            schemeFilter = (List)filterValues.get("schemefilter");
        }

        if (filterValues.get("fastfilter") != null) {
            fastFilter = (List)filterValues.get("fastfilter");
        }

        if (filterValues.get("customfilter") != null) {
            customFilter = (List)filterValues.get("customfilter");
        }

        QFilter[] sFilter = parser.parseSchemeFilter(schemeFilter, gridItemInfo, currencyType);
        QFilter[] fFilter = parser.parseFastFilter(fastFilter);
        QFilter[] cFilter = parser.parseCustomFilter(customFilter);
        QFilter[] pFilter = this.getPermFilter();
        QFilter[] idFilter = this.getCalTableIdFilter();
        QFilter[] rcFilter = this.getResultCoverFilter();
        QFilter[] opFilter = this.getOrgAndBelongperiodFilter();
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        filter = this.margeFilter(filter, pFilter);
        filter = this.margeFilter(filter, sFilter);
        filter = this.margeFilter(filter, fFilter);
        filter = this.margeFilter(filter, cFilter);
        filter = this.margeFilter(filter, idFilter);
        filter = this.margeFilter(filter, rcFilter);
        filter = this.margeFilter(filter, opFilter);
        QFilter[] filters = new QFilter[]{filter};
        return filters;
    }

    /**
     * Narrows rows to the task's org and payroll date. Example: org id 5 and a payroll date D give
     * org = 5 AND belongPeriod = D; an org id of 0 leaves only the date condition; a null date
     * leaves only the org condition. When the task record cannot be loaded, no condition is built.
     */
    private QFilter[] getOrgAndBelongperiodFilter() {
        QFilter filter = null;
        DynamicObject taskInfo = this.getCalTaskInfo("org,payrolldate");
        if (taskInfo != null) {
            Long orgId = taskInfo.getLong("org.id");
            if (orgId != 0L) {
                filter = new QFilter("org", "=", orgId);
            }

            Date belongPeriod = taskInfo.getDate("payrolldate");
            if (belongPeriod != null) {
                if (filter == null) {
                    filter = new QFilter("belongPeriod", "=", belongPeriod);
                } else {
                    filter.and("belongPeriod", "=", belongPeriod);
                }
            }
        }

        return new QFilter[]{filter};
    }

    /**
     * With the "resultCovered" parameter true, only records with an entry whose resultcover flag
     * is "1" are kept; the default false adds no condition, and margeFilter skips the null return.
     */
    private QFilter[] getResultCoverFilter() {
        boolean resultCovered = (Boolean)this.getCustomParam("resultCovered");
        if (resultCovered) {
            QFilter filter = new QFilter("hsas_caltableentry.resultcover", "=", "1");
            return new QFilter[]{filter};
        } else {
            return null;
        }
    }

    /**
     * A list of record ids can be handed over through the "hsas" application cache under the
     * opener's page id plus "_ids", for example "p1_ids" for sourcePageId "p1". When the list is
     * present the grid is limited to those ids; when it is absent no id condition is added.
     */
    private QFilter[] getCalTableIdFilter() {
        String sourcePageId = (String)this.getView().getFormShowParameter().getCustomParam("sourcePageId");
        String cacheKey = sourcePageId + "_" + "ids";
        List<Long> calTableIdList = (List)SWCAppCache.get("hsas").get(cacheKey, List.class);
        if (calTableIdList == null) {
            return null;
        } else {
            QFilter filter = new QFilter("id", "in", calTableIdList);
            return new QFilter[]{filter};
        }
    }

    /**
     * Super users get no permission restriction. Other users get up to three conditions for the
     * permission item and the "hsas_caltablelist" entity: org in the permitted orgs, added only
     * when the permission service returns a non-null org collection; admin org in the permitted
     * admin orgs; and the salary file's employee group in the permitted groups. getQueryFilters
     * ANDs them, so a row must pass all of them.
     */
    private QFilter[] getPermFilter() {
        if (SWCPermissionServiceHelper.isSuperUser()) {
            return null;
        } else {
            List<QFilter> filters = Lists.newArrayList();
            HasPermOrgResult permOrgResult =
                SWCPermissionServiceHelper.getPermOrgs("/UHMBBGZQ65X", "hsas_caltablelist");
            QFilter orgFilter = null;
            if (permOrgResult.getHasPermOrgs() != null) {
                orgFilter = new QFilter("org", "in", permOrgResult.getHasPermOrgs());
                filters.add(orgFilter);
            }

            Set<Long> adminOrgIds = SWCPermissionServiceHelper.getAdminOrgSetByPermItem("/UHMBBGZQ65X", "hsas_caltablelist");
            QFilter adminOrgFilter = new QFilter("adminorg", "in", adminOrgIds);
            filters.add(adminOrgFilter);
            Set<Long> empgrpIds = SWCPermissionServiceHelper.getEmpgrpSetByPermItem("/UHMBBGZQ65X", "hsas_caltablelist");
            QFilter empgrpFilter = new QFilter("salaryfilev.empgroup", "in", empgrpIds);
            filters.add(empgrpFilter);
            QFilter[] pfilter = new QFilter[filters.size()];
            return (QFilter[])filters.toArray(pfilter);
        }
    }

    /**
     * Folds an array of filters into the accumulator with AND and keeps the returned filter each
     * time. A null array returns the accumulator unchanged, and a null accumulator takes the first
     * element as its start. Example: seed F with [A, B] gives F AND A AND B.
     */
    private QFilter margeFilter(QFilter filter, QFilter[] filters) {
        if (filters != null) {
            for (QFilter qFilter : filters) {
                if (filter == null) {
                    filter = qFilter;
                } else {
                    filter = filter.and(qFilter);
                }
            }
        }

        return filter;
    }

    /**
     * Loads one hsas_calpayrolltask record for the current task with only the properties named in
     * the comma-separated list, for example "org,payrolldate".
     */
    protected DynamicObject getCalTaskInfo(String selectProperties) {
        long taskId = this.getCalTaskId();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        return helper.queryOne(selectProperties, Long.valueOf(taskId));
    }

    /**
     * The task id comes only from the "payrolltaskdataid" custom parameter; it is null when the
     * parameter is missing, and callers that unbox it into a long then fail.
     */
    protected Long getCalTaskId() {
        return (Long)this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
    }

    protected String getCalTaskNumber() {
        return (String)this.getView().getFormShowParameter().getCustomParam("payrolltaskdatanumber");
    }

    protected IClientViewProxy getClientService() {
        return (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
    }

    /**
     * Redraws the whole grid for the current task and view. Pending cell edits are dropped first,
     * because the rows are reloaded and old edits would no longer match them. Column metadata goes
     * to the client before any data so that the row values line up with the dataindex positions.
     * The page index is then clamped to the row count, the page is filled, and the selection is
     * handled. Currency formatting and row locking come last because they act on the data just
     * sent. Pass pageIndex -1 to keep the grid's current page.
     */
    protected void rebuildGrid(boolean clearSelectRow, int pageIndex) {
        logger.info("step0-->rebuildGrid-start");
        this.clearChangeData();
        IClientViewProxy clientViewProxy = this.getClientService();
        HSASCalListHelper helper = new HSASCalListHelper();
        CalSchemeViewHelper calViewHelper = new CalSchemeViewHelper();
        Long calTaskId = this.getCalTaskId();
        // The calculation rule and its version, together with the "viewselectId" parameter, select
        // the calculation scheme view that decides column order, width, colour, hiding and
        // freezing.
        Long calRuleId = calViewHelper.getCalRuleId(this.getView());
        Long calRuleVId = calViewHelper.getCalRuleVId(this.getView());
        Long viewselectId = (Long)this.getView().getFormShowParameter().getCustomParam("viewselectId");
        Map<String, DynamicObject> calSchemeViewMap = helper.getCalSchemeViewMap(calRuleId, viewselectId, calRuleVId);
        Map<String, Map<String, Object>> gridItemInfo = helper.getGridItemInfo(calTaskId, this.getView().getPageId());
        logger.info("step1-->createGridColumns");
        Map<String, Object> gridMeta = this.createColumnMeta(gridItemInfo, calSchemeViewMap, calTaskId);
        clientViewProxy.invokeControlMethod("entryentity", "createGridColumns", new Object[]{gridMeta});
        EntryGrid grid = (EntryGrid)this.getView().getControl("entryentity");
        AbstractGrid.GridState gridState = grid.getEntryState();
        int currentPageIndex = gridState.getCurrentPageIndex();
        int pageRows = gridState.getPageRows();
        boolean isSplitPage = (Boolean)this.getCustomParam("isSplitPage");
        // Without split paging one page holds up to 1000 rows; more summary rows than that still
        // spill onto further pages.
        if (!isSplitPage) {
            pageRows = 1000;
        }

        // A fresh grid can report page 0 or lower, so paging starts at page 1.
        if (currentPageIndex <= 0) {
            currentPageIndex = 1;
        }

        logger.info("step2-->data");
        if (pageIndex != -1) {
            currentPageIndex = pageIndex;
        }

        // Page count is rounded up. Example: 45 summary rows at 20 per page gives 45 / 20 + 1 = 3
        // pages, while 40 rows gives exactly 2.
        int count = this.getDataCount();
        int pageCount = 0;
        if (count % pageRows == 0) {
            pageCount = count / pageRows;
        } else {
            pageCount = count / pageRows + 1;
        }

        // A requested page past the end is pulled back to the last page, for example page 5 with 3
        // pages shows page 3. With 0 rows the page count is 0, so the index becomes 0.
        if (pageCount < currentPageIndex) {
            currentPageIndex = pageCount;
        }

        gridState.setCurrentPageIndex(currentPageIndex);
        HSASPager pager = new HSASPager(pageRows, currentPageIndex);
        Map<String, Object> data = this.getGridPageData(pager, count, pageCount, gridItemInfo, calSchemeViewMap);
        clientViewProxy.setEntryProperty("entryentity", "data", data);
        // Selection is handled after the new data is set, so it applies to the rows just sent; a
        // clear requested by the caller then overrides any reselection.
        this.checkIsNeedClearEntryState(calSchemeViewMap, grid);
        if (clearSelectRow) {
            grid.clearEntryState();
        }

        logger.info("step3-->currency");
        HSASCalListService service = new HSASCalListService();
        service.setCurrencyFormat(clientViewProxy, calTaskId, "entryentity", this.getView());
        logger.info("step4-->lock");
        // Row locks are computed from the same pager and data map, so the lock indexes refer to
        // the rows of the page just sent.
        this.doLock(pager, data);
        logger.info("step5-->rebuildGrid-end");
    }

    /**
     * Adjusts the selection after a reload. When the page cache holds a non-empty
     * "isclearentryState" value, the current selection is applied again with its first row as the
     * focused row. When a scheme view is in use and any of the calstate, paystate or allotstatus
     * columns has a sort value other than "0", the selection is cleared with selectRows(-1). A
     * non-empty view map must contain those three keys.
     */
    protected void checkIsNeedClearEntryState(Map<String, DynamicObject> calSchemeViewMap, EntryGrid grid) {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        String isclearentryState = pageCache.get("isclearentryState", String.class);
        if (isclearentryState != null && !isclearentryState.isEmpty()) {
            int[] selectRows = grid.getSelectRows();
            if (selectRows != null && selectRows.length > 0) {
                grid.selectRows(selectRows, selectRows[0]);
            }
        }

        if (calSchemeViewMap != null && !calSchemeViewMap.isEmpty()) {
            DynamicObject calstateDyObject = (DynamicObject)calSchemeViewMap.get("calstate");
            String calstateSort = calstateDyObject.getString("sort");
            DynamicObject paystateDyObject = (DynamicObject)calSchemeViewMap.get("paystate");
            String paystateSort = paystateDyObject.getString("sort");
            DynamicObject allotstatusDyObject = (DynamicObject)calSchemeViewMap.get("allotstatus");
            String allotstatusSort = allotstatusDyObject.getString("sort");
            if (!"0".equals(calstateSort) || !"0".equals(paystateSort) || !"0".equals(allotstatusSort)) {
                grid.selectRows(-1);
            }
        }

    }

    /**
     * Wraps the page rows in the data map the grid expects. rowcount and datacount both carry the
     * summary row count, pagerows and pageindex come from the pager, and isSplitPage is echoed
     * from the custom parameter. dataindex maps each column key to its position in the row lists,
     * and doLock reads cells through it.
     */
    protected Map<String, Object> getGridPageData(HSASPager pager, int count, int pageCount,
        Map<String, Map<String, Object>> gridItemInfo, Map<String, DynamicObject> calSchemeViewMap) {
        List<List<Object>> rows = this.getRowsDataPackage(pager, gridItemInfo, calSchemeViewMap);
        Map<String, Object> data = new HashMap();
        data.put("rowcount", count);
        data.put("rows", rows);
        data.put("pagerows", pager.getPageRows());
        data.put("pageindex", pager.getPageIndex());
        boolean isSplitPage = (Boolean)this.getCustomParam("isSplitPage");
        data.put("isSplitPage", isSplitPage);
        data.put("phide", false);
        data.put("pagecount", pageCount);
        data.put("datacount", count);
        data.put("dataindex", this.getDataIndex(gridItemInfo));
        return data;
    }

    /**
     * Loads the rows of one page in two passes. Summary rows, those with calmainid 0, are fetched
     * through the pager. Then, for the summary rows marked as prorated, all their detail rows are
     * fetched without paging by calmainid. Both passes use the shared filter filters[0], so detail
     * rows meet the same conditions as their summary row. The package step interleaves each
     * summary row with its detail rows.
     */
    private List<List<Object>> getRowsDataPackage(HSASPager pager, Map<String, Map<String, Object>> gridItemInfo,
        Map<String, DynamicObject> calSchemeViewMap) {
        String pageId = this.getView().getPageId();
        HSASCalListService service = new HSASCalListService();
        int currencyType = service.getCurrencyType(this.getCalTaskId(), this.getView());
        Map<Long, Map<String, Object>> map = new LinkedHashMap(16);
        Map<String, List<DynamicObject>> sectionDetailMap = new HashMap(16);
        DynamicObject[] sectionDetailColl = null;
        QFilter[] filters = this.getQueryFilters();
        // calmainid 0 marks a summary row; detail rows point to their summary row's id through
        // calmainid.
        QFilter summaryFilter = new QFilter("calmainid", "=", 0L);
        QFilter[] summaryFilters = new QFilter[]{summaryFilter, filters[0]};
        DynamicObject[] sectionSummaryColl =
            service.getProrationRowsData(pager, summaryFilters, gridItemInfo, pageId, currencyType,
                this.getClientService(), calSchemeViewMap);
        this.setItemEmptyValue(sectionSummaryColl);
        List<Long> sectionIds = this.getSectionIds(sectionSummaryColl);
        // When no summary row on the page is prorated, the detail query is skipped and the detail
        // map stays empty.
        if (sectionIds.size() > 0) {
            QFilter sectionFilter = new QFilter("calmainid", "in", sectionIds);
            QFilter[] detailsFilters = new QFilter[]{sectionFilter, filters[0]};
            // The detail query is not paged: every detail row of the page's summary rows is listed.
            sectionDetailColl = service.getProrationRowsData(null, detailsFilters, gridItemInfo, pageId, currencyType,
                this.getClientService(), calSchemeViewMap);
            this.setItemEmptyValue(sectionDetailColl);
            sectionDetailMap = this.getSectionDetailMap(sectionDetailColl);
        }

        // The LinkedHashMap passed in starts empty; the package step receives it along with the
        // summary array and the detail lists keyed by summary id.
        HSASCalListService calListService = new HSASCalListService();
        List<List<Object>> sectionList =
            calListService.getPackageData(pager, gridItemInfo, pageId, currencyType, this.getClientService(), map,
                sectionSummaryColl, sectionDetailMap);
        return sectionList;
    }

    /**
     * When the "isShowNotCover" parameter is false, every entry of a loaded record whose
     * resultcover flag is false is blanked in memory. isnull is set to 1, the amount and number
     * values to 0, the text to "" and the date to null, so only covered results show values.
     * Nothing is saved here. An empty or null array is left alone.
     */
    private void setItemEmptyValue(DynamicObject[] sectionSummaryColl) {
        if (!ArrayUtils.isEmpty(sectionSummaryColl)) {
            boolean isShowNotCover = (Boolean)this.getCustomParam("isShowNotCover");
            if (!isShowNotCover) {
                DynamicObject entry = null;
                boolean resultcover = false;

                for (DynamicObject calData : sectionSummaryColl) {
                    DynamicObjectCollection entryColl = calData.getDynamicObjectCollection("hsas_caltableentry");
                    int entrySize = entryColl.size();
                    if (entrySize != 0) {
                        for(int j = 0; j < entrySize; ++j) {
                            entry = (DynamicObject)entryColl.get(j);
                            resultcover = entry.getBoolean("resultcover");
                            if (!resultcover) {
                                entry.set("isnull", 1);
                                entry.set("calamountvalue", 0);
                                entry.set("oriamountvalue", 0);
                                entry.set("numvalue", 0);
                                entry.set("textvalue", "");
                                entry.set("datevalue", (Object)null);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Groups detail rows by the summary id they point to, keyed by the id as a string, and keeps
     * load order within each group. Example: details with calmainid 7, 7, 9 give "7" → [first,
     * second] and "9" → [third].
     */
    private Map<String, List<DynamicObject>> getSectionDetailMap(DynamicObject[] sectionDetailColl) {
        Map<String, List<DynamicObject>> prorationMap = new HashMap(16);
        List<DynamicObject> prorationList = null;

        for (DynamicObject dynamicObject : sectionDetailColl) {
            Long calmainId = dynamicObject.getLong("calmainid");
            prorationList = (List)prorationMap.get(String.valueOf(calmainId));
            if (prorationList == null) {
                prorationList = new ArrayList(10);
            }

            prorationList.add(dynamicObject);
            prorationMap.put(String.valueOf(calmainId), prorationList);
        }

        return prorationMap;
    }

    /**
     * A summary row counts as prorated when its isproration text is neither empty nor "0"; the ids
     * of those rows drive the detail query.
     */
    private List<Long> getSectionIds(DynamicObject[] sectionSummaryColl) {
        List<Long> sectionIds = new ArrayList(10);

        for (DynamicObject dyObj : sectionSummaryColl) {
            String isProration = dyObj.getString("isproration");
            if (!SWCStringUtils.isEmpty(isProration) && !SWCStringUtils.equals("0", isProration)) {
                sectionIds.add(dyObj.getLong("id"));
            }
        }

        return sectionIds;
    }

    /**
     * Works out each column's position in a row list. The helper places the fixed columns first
     * and returns the next free position. Items then follow in gridItemInfo order, and an "amount"
     * item takes two slots, its currency column key_c first and then its value column. Example:
     * next free 10, items "a.b" (amount) and "c" give a_b_c 10, a_b 11, c 12, then l 13 and s 14.
     */
    protected Map<String, Integer> getDataIndex(Map<String, Map<String, Object>> gridItemInfo) {
        Map<String, Integer> dataIndex = new HashMap();
        HSASCalListHelper helper = new HSASCalListHelper();
        int index = helper.buildFixDataIndex(dataIndex);
        int i = 0;
        String number = "";
        String columnKey = "";
        String itemType = "";

        for (Map.Entry<String, Map<String, Object>> itemMap : gridItemInfo.entrySet()) {
            number = itemMap.getKey();
            // Item numbers with dots become column keys with underscores, the same change
            // addItemColumns applies, so the keys here match the column dataIndex values.
            columnKey = number.replace('.', '_');
            itemType = (String)itemMap.getValue().get("dataType");
            if (itemType.equals("amount")) {
                dataIndex.put(columnKey + "_c", i + index);
                ++i;
            }

            dataIndex.put(columnKey, i + index);
            ++i;
        }

        dataIndex.put("s", i + index + 1);
        dataIndex.put("l", i + index);
        return dataIndex;
    }

    /**
     * Assembles the grid metadata sent through createGridColumns. Fixed columns are added, then
     * item columns, and the list is then reordered by the scheme view. rk and seq name the row-key
     * and sequence fields. When display settings exist for the task, rh sets the row height in px;
     * a missing rowheight is read as 0 by MapUtils.getIntValue, giving "0px".
     */
    protected Map<String, Object> createColumnMeta(Map<String, Map<String, Object>> gridItemInfo,
        Map<String, DynamicObject> calSchemeViewMap, Long calTaskId) {
        List<Map<String, Object>> columns = new ArrayList();
        this.addFixColumns(columns, calSchemeViewMap);
        this.addItemColumns(gridItemInfo, columns, calSchemeViewMap, calTaskId);
        this.sortColumn(columns, calSchemeViewMap);
        Map<String, Object> gridMeta = new HashMap();
        gridMeta.put("rk", "rk");
        gridMeta.put("seq", "seq");
        gridMeta.put("columns", columns);
        gridMeta.put("vi", 1);
        gridMeta.put("gridtype", "GRID");
        HSASCalListService service = new HSASCalListService();
        Map<String, Object> settingMap = service.getDisplaySetting(calTaskId, this.getView());
        if (settingMap.size() > 0) {
            int rowHeight = MapUtils.getIntValue(settingMap, "rowheight");
            gridMeta.put("rh", rowHeight + "px");
        }

        return gridMeta;
    }

    /**
     * With a scheme view the columns are rebuilt in this order: rk, seq, rowseq and onholdstatus,
     * all but seq frozen, then the view's order minus hidden or missing columns, then every
     * remaining column. The remaining columns follow HashMap iteration order, not their original
     * order. Hidden columns are in the view's order list, so both the ordered pass and the
     * remaining pass skip them and they are dropped.
     */
    protected void sortColumn(List<Map<String, Object>> columns, Map<String, DynamicObject> calSchemeViewMap) {
        List<Map<String, Object>> sortList = new ArrayList();
        List<Map<String, Object>> otherList = new ArrayList();
        Map<String, Object> dataIndexMap = new HashMap();

        for (Map<String, Object> map : columns) {
            Object filedKey = map.get("dataIndex");
            if (filedKey != null) {
                dataIndexMap.put(String.valueOf(filedKey), map);
            }
        }

        if (calSchemeViewMap != null && !calSchemeViewMap.isEmpty()) {
            HSASCalListHelper helper = new HSASCalListHelper();
            List<String> needHideColumnList = helper.getNeedHideColumnList(calSchemeViewMap);
            List<String> freezeColumnList = helper.getFreezeColumnList(calSchemeViewMap);
            List<String> columnSortList = helper.getColumnSortList(calSchemeViewMap);
            // The four leading columns are looked up by their dataIndex and changed in place, so
            // addFixColumns must have produced rk, seq, onholdstatus and rowseq whenever a scheme
            // view is present.
            Map<String, Object> rkMap = (Map)dataIndexMap.get("rk");
            Map<String, Object> seqMap = (Map)dataIndexMap.get("seq");
            Map<String, Object> onHoldStatusMap = (Map)dataIndexMap.get("onholdstatus");
            Map<String, Object> rowSeqMap = (Map)dataIndexMap.get("rowseq");
            onHoldStatusMap.put("isFixed", Boolean.TRUE);
            rowSeqMap.put("isFixed", Boolean.TRUE);
            rkMap.put("isFixed", Boolean.TRUE);
            sortList.add(rkMap);
            sortList.add(seqMap);
            sortList.add(rowSeqMap);
            sortList.add(onHoldStatusMap);

            for (String column : columnSortList) {
                Map<String, Object> columnMap = (Map)dataIndexMap.get(column);
                // Freezing is applied before the hidden check, so a column that is both frozen and
                // hidden is marked but then left out.
                if (freezeColumnList.contains(column) && columnMap != null) {
                    columnMap.put("isFixed", Boolean.TRUE);
                }

                if (needHideColumnList.contains(column) || columnMap == null || columnMap.isEmpty()) {
                    continue;
                }

                sortList.add(columnMap);
            }

            for (Map.Entry<String, Object> next : dataIndexMap.entrySet()) {
                String columnKey = next.getKey();
                Map<String, Object> other = (Map)next.getValue();
                if (!columnSortList.contains(columnKey) && !"seq".equals(columnKey) && !"onholdstatus".equals(columnKey)
                    && !"rowseq".equals(columnKey) && !"rk".equals(columnKey)) {
                    otherList.add(other);
                }
            }

            if (!sortList.isEmpty()) {
                columns.clear();
                columns.addAll(sortList);
                columns.addAll(otherList);
            }
        } else {
            Iterator<Map<String, Object>> iterator = columns.iterator();

            while(iterator.hasNext()) {
                Map<String, Object> next = iterator.next();
                Object filedKey = next.get("dataIndex");
                if ("payrollregion".equals(filedKey) || "depcytype".equals(filedKey)) {
                    iterator.remove();
                }
            }
        }

    }

    /**
     * Adds the row-key column with filtering turned off, a hidden sequence column, then one column
     * per entry in the helper's fixed column map. Keys in notShowColumns are skipped. A column is
     * editable only when the list is in edit mode and its key is in editColumns, and every other
     * column is locked. Width, alignment and colour come from the helper, the colour based on the
     * scheme view.
     */
    protected void addFixColumns(List<Map<String, Object>> columns, Map<String, DynamicObject> calSchemeViewMap) {
        Map<String, Object> rkColumn = SWCGridUtils.buildRkColumn("entryentity");
        rkColumn.put("filter", Boolean.FALSE);
        columns.add(rkColumn);
        Map<String, Object> seqColumn = SWCGridUtils.buildSeqColumn("entryentity");
        seqColumn.put("vi", Boolean.FALSE);
        columns.add(seqColumn);
        HSASCalListHelper helper = new HSASCalListHelper();
        Map<String, String> fixColumnMap = helper.getFixColumnMap();
        Set<Map.Entry<String, String>> entrySet = fixColumnMap.entrySet();
        String key = "";
        String name = "";
        Map<String, Object> columnMap = null;
        Map<String, LocaleString> fixColumnWidthMap = helper.getFixColumnWidthMap(calSchemeViewMap);
        Map<String, String> fixColumnTextAlignMap = helper.getFixColumnTextAlignMap();
        Map<String, String> columnColorMap = helper.getColumnColorMap(calSchemeViewMap);
        boolean isEdit = (Boolean)this.getCustomParam("isEdit");
        Set<String> notShowColumns = (Set)this.getCustomParam("notShowColumns");
        Set<String> editColumns = (Set)this.getCustomParam("editColumns");
        boolean isLock = true;

        for (Map.Entry<String, String> entry : entrySet) {
            key = entry.getKey();
            if (notShowColumns.contains(key)) {
                continue;
            }

            isLock = true;
            if (isEdit && editColumns.contains(key)) {
                isLock = false;
            }

            name = entry.getValue();
            LocaleString width = fixColumnWidthMap.get(key);
            String textAlign = fixColumnTextAlignMap.get(key);
            // Keys ending in "currency" become currency columns without a width; all other fixed
            // columns are text columns limited to 255 characters.
            if (key.endsWith("currency")) {
                columnMap = SWCGridUtils.buildCurrencyColumn("entryentity", key, new LocaleString(name), (LocaleString)null, false);
            } else {
                columnMap = SWCGridUtils.buildTextColumn("entryentity", key, new LocaleString(name), 255, width, textAlign, true, isLock, false);
            }

            // id, pid and prorationstatus are still sent so rows can be told apart and locked, but
            // they are not shown.
            if ("id".equals(key) || "pid".equals(key) || "prorationstatus".equals(key)) {
                columnMap.put("vi", Boolean.FALSE);
            }

            if ("isproration".equals(key)) {
                columnMap.put("ln", Boolean.TRUE);
            }

            // Without a scheme view the person identity columns and rowseq are frozen here; with a
            // view, sortColumn decides which columns are frozen.
            if ((calSchemeViewMap == null || calSchemeViewMap.isEmpty())
                && (key.equals("onholdstatus") || key.equals("salaryfileNum") || key.equals("personNum")
                || key.equals("personName") || key.equals("rowseq"))) {
                columnMap.put("isFixed", Boolean.TRUE);
            }

            // status columns keep their own colouring
            if (!"calstate".equals(key) && !"paystate".equals(key) && !"allotstatus".equals(key)
                && !"salarystatus".equals(key)) {
                String colorNumber = columnColorMap.get(key);
                if (colorNumber != null && !colorNumber.isEmpty()) {
                    columnMap.put("fc", colorNumber);
                }
            }

            if ("rowseq".equals(key)) {
                columnMap.put("filter", Boolean.FALSE);
            }

            // The calstate header carries a tooltip, with an empty title, in the request's locale;
            // it explains that after approval through an approval form, or direct approval, a row
            // whose pay hold is released can be recalculated by unauditing, or by direct
            // disapproval and then unauditing.
            if ("calstate".equals(key)) {
                String locale = String.valueOf(RequestContext.get().getLang().getLocale());
                String tipsTitle = "";
                String tipsContent = String.format(
                    ResManager.loadKDString(
                        "1.使用审批单审批：核算状态为审批通过且停缓发状态为已解薪，可通过反审核触发核算状态变化并重新计算；\r\n2.使用直接审批: 核算状态为直接审批且停缓发状态为已解薪，可通过直接反审批、再反审核触发核算状态变化并重新计算。",
                        "AbstractHSASCalTableListBasePlugin_40", "swc-hsas-formplugin", new Object[0]));
                SWCGridUtils.buildCulumnTips(columnMap, tipsTitle, tipsContent, locale);
            }

            columns.add(columnMap);
        }

    }

    /**
     * Adds one column per salary item in the order of gridItemInfo values. Width is the scheme
     * view's column width plus "px", otherwise 120px. The show type picks text, amount, number,
     * integer, date or boolean. Every item map must carry non-null dataLength, scale and
     * allowresultcover, because they are unboxed, and calSchemeViewMap must not be null, because
     * it is read for each item. A header tooltip lists the item's data type, payout flag and, when
     * set, the total and net salary flags.
     */
    protected void addItemColumns(Map<String, Map<String, Object>> gridItemInfo, List<Map<String, Object>> columns,
        Map<String, DynamicObject> calSchemeViewMap, Long calTaskId) {
        String number = "";
        String name = "";
        String showType = "";
        String dataTypeName = "";
        String columnKey = "";
        int dataLength = 0;
        int scale = 0;
        boolean ispayoutitem = false;
        boolean isTotalSalaryItem = false;
        boolean isNetSalaryItem = false;
        boolean allowresultcover = true;
        Map<String, Object> column = null;
        Map<String, Object> itemMap = null;
        String currencyTypeField = "";
        boolean isEdit = (Boolean)this.getCustomParam("isEdit");
        boolean isLockInit = !isEdit;
        HSASCalListService service = new HSASCalListService();
        int currencyType = service.getCurrencyType(calTaskId, this.getView());
        // In calculation-currency mode all amounts share one currency field named by the enum, so
        // no per-item currency columns are added below.
        if (SWCCurrencyType.CALCURRENCY.getCode() == currencyType) {
            currencyTypeField = SWCCurrencyType.CALCURRENCY.getField();
            isLockInit = true;
        }

        boolean isLock = isLockInit;
        HSASCalListHelper helper = new HSASCalListHelper();
        Collection<Map<String, Object>> values = gridItemInfo.values();
        Iterator<Map<String, Object>> it = values.iterator();

        while(it.hasNext()) {
            isLock = isLockInit;
            itemMap = it.next();
            number = (String)itemMap.get("number");
            name = (String)itemMap.get("name");
            showType = (String)itemMap.get("showType");
            dataLength = (Integer)itemMap.get("dataLength");
            scale = (Integer)itemMap.get("scale");
            allowresultcover = (Boolean)itemMap.get("allowresultcover");
            LocaleString width = ITEM_DEFAULT_WIDTH;
            DynamicObject dynamicObject = (DynamicObject)calSchemeViewMap.get(number);
            if (dynamicObject != null) {
                String columnwidth = dynamicObject.getString("columnwidth");
                if (!columnwidth.isEmpty()) {
                    String columnWidthPx = columnwidth + "px";
                    width = new LocaleString(columnWidthPx);
                }
            }

            // An item column is editable only when the list allows editing and the item allows
            // result cover.
            isLock = !isEdit || !allowresultcover;
            // Example: item number "a.b" gives column key "a_b", the same key getDataIndex assigns
            // a position to.
            columnKey = number.replace('.', '_');
            if (SWCShowType.TEXT.getCode().equals(showType)) {
                column = SWCGridUtils.buildTextColumn("entryentity", columnKey, new LocaleString(name), dataLength,
                    width, (String)null, true, isLock, false);
            } else if (SWCShowType.AMOUNT.getCode().equals(showType)) {
                // In other currency modes each amount item gets its own currency column key_c,
                // titled with the item name and a currency suffix, added just before the amount
                // column, which then binds its currency to that key; getDataIndex reserves the
                // slot before the value for it.
                if (SWCCurrencyType.CALCURRENCY.getCode() != currencyType) {
                    currencyTypeField = columnKey + "_c";
                    String curFormat =
                        ResManager.loadKDString("%s_币别", "AbstractHSASCalTableListBasePlugin_33",
                            "swc-hsas-formplugin", new Object[0]);
                    column = SWCGridUtils.buildCurrencyColumn("entryentity", currencyTypeField,
                        new LocaleString(String.format(curFormat, name)), width, false);
                    columns.add(column);
                }

                column = SWCGridUtils.buildAmountColumn("entryentity", columnKey, new LocaleString(name), width,
                    dataLength, scale, isLock, currencyTypeField, false);
            } else if (SWCShowType.NUM.getCode().equals(showType)) {
                column = SWCGridUtils.buildNumberColumn("entryentity", columnKey, new LocaleString(name),
                    dataLength, scale, width, (String)null, true, isLock, false);
            } else if (SWCShowType.INT.getCode().equals(showType)) {
                // Integer items use a fixed length of 13 digits and scale 0, whatever the item's
                // own length and scale.
                column = SWCGridUtils.buildIntColumn("entryentity", columnKey, new LocaleString(name), 13, width, 0,
                    isLock, false);
            } else if (SWCShowType.DATE.getCode().equals(showType)) {
                column = SWCGridUtils.buildDateColumn("entryentity", columnKey, new LocaleString(name), width,
                    isLock, false);
            } else if (SWCShowType.BOOL.getCode().equals(showType)) {
                column = SWCGridUtils.buildBoolColumn("entryentity", columnKey, new LocaleString(name), width,
                    isLock, false);
            }

            // A non-empty colour from the scheme view becomes the column's font colour under "fc".
            Map<String, String> columnColorMap = helper.getColumnColorMap(calSchemeViewMap);
            String colorNumber = (String)columnColorMap.get(number);
            if (colorNumber != null && !colorNumber.isEmpty()) {
                column.put("fc", colorNumber);
            }

            // The tooltip is built as "label:value" lines, with labels taken from the display
            // names of the salary item and calculation rule metadata. The data type and payout
            // lines are always present; the total salary and net salary lines are appended only
            // when the flag is true.
            ispayoutitem = MapUtils.getBoolean(itemMap, "ispayoutitem");
            dataTypeName = MapUtils.getString(itemMap, "dataTypeName");
            isTotalSalaryItem = MapUtils.getBoolean(itemMap, "istotalsalary");
            isNetSalaryItem = MapUtils.getBoolean(itemMap, "isnetsalary");
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("hsbs_salaryitem");
            MainEntityType calRuleEntityType = EntityMetadataCache.getDataEntityType("hsas_calrule");
            String tipsContent = String.format("%s:%s\n%s:%s",
                mainEntityType.getProperty("datatype").getDisplayName().getLocaleValue(), dataTypeName,
                mainEntityType.getProperty("ispayoutitem").getDisplayName().getLocaleValue(),
                ispayoutitem
                    ? ResManager.loadKDString("是", "AbstractHSASCalTableListBasePlugin_0", "swc-hsas-formplugin",
                        new Object[0])
                    : ResManager.loadKDString("否", "AbstractHSASCalTableListBasePlugin_1", "swc-hsas-formplugin",
                        new Object[0]));
            if (isTotalSalaryItem) {
                tipsContent = tipsContent + String.format("\n%s:%s",
                    calRuleEntityType.getProperty("totalsalary").getDisplayName().getLocaleValue(),
                    isTotalSalaryItem
                        ? ResManager.loadKDString("是", "AbstractHSASCalTableListBasePlugin_0",
                            "swc-hsas-formplugin", new Object[0])
                        : ResManager.loadKDString("否", "AbstractHSASCalTableListBasePlugin_1",
                            "swc-hsas-formplugin", new Object[0]));
            }

            if (isNetSalaryItem) {
                tipsContent = tipsContent + String.format("\n%s:%s",
                    calRuleEntityType.getProperty("netsalary").getDisplayName().getLocaleValue(),
                    isNetSalaryItem
                        ? ResManager.loadKDString("是", "AbstractHSASCalTableListBasePlugin_0",
                            "swc-hsas-formplugin", new Object[0])
                        : ResManager.loadKDString("否", "AbstractHSASCalTableListBasePlugin_1",
                            "swc-hsas-formplugin", new Object[0]));
            }

            String tipsTitle = name;
            String locale = String.valueOf(RequestContext.get().getLang().getLocale());
            SWCGridUtils.buildCulumnTips(column, tipsTitle, tipsContent, locale);
            columns.add(column);
        }
    }

    /**
     * Reduces the set of pay states of a task's records to one state. A single PAYING or PAID is
     * kept as it is; a single other state, or an empty set, gives UNPAY. With mixed states, the
     * presence of PAYING or PAID gives PAYING, otherwise UNPAY. Example: {PAID, UNPAY} → PAYING;
     * {PAID} → PAID.
     */
    protected String getCalTaskPayState(Set<String> calTaskPayStateSet) {
        int size = calTaskPayStateSet.size();
        String payState = null;
        if (size > 0) {
            if (size > 1) {
                if (!calTaskPayStateSet.contains(PayStateEnum.PAYING.getCode())
                    && !calTaskPayStateSet.contains(PayStateEnum.PAID.getCode())) {
                    payState = PayStateEnum.UNPAY.getCode();
                } else {
                    payState = PayStateEnum.PAYING.getCode();
                }
            } else if (calTaskPayStateSet.contains(PayStateEnum.PAYING.getCode())) {
                payState = PayStateEnum.PAYING.getCode();
            } else if (calTaskPayStateSet.contains(PayStateEnum.PAID.getCode())) {
                payState = PayStateEnum.PAID.getCode();
            } else {
                payState = PayStateEnum.UNPAY.getCode();
            }
        } else {
            payState = PayStateEnum.UNPAY.getCode();
        }

        return payState;
    }

    /**
     * Filter for the task's mutex record; a null or 0 task id returns null. getDataMutexLockUserId
     * checks for that null, and addDataMutexLock passes the value on as it is.
     */
    protected QFilter[] getLockFilters() {
        Long calTaskId = this.getCalTaskId();
        if (calTaskId != null && calTaskId != 0L) {
            QFilter filter = new QFilter("calpayrolltask", "=", calTaskId);
            QFilter[] filters = new QFilter[]{filter};
            return filters;
        } else {
            return null;
        }
    }

    /**
     * Returns one page of an array. Example: 25 items, page size 10, page 3 gives items 20 to 24.
     * When the page size is at least the array length the whole array comes back whatever the page
     * number; a null or empty array is returned as it is.
     */
    protected DynamicObject[] divideArr(int pageNo, int pageSize, DynamicObject[] dataArr) {
        if (dataArr != null && dataArr.length >= 1) {
            return pageSize >= dataArr.length ? dataArr
                : Arrays.copyOfRange(dataArr, (pageNo - 1) * pageSize, Math.min(pageNo * pageSize, dataArr.length));
        } else {
            return dataArr;
        }
    }

    /**
     * Counts only summary rows with calmainid 0 under the shared filter, so pages are sized by
     * summary rows and their detail rows do not add to the count; getRowsDataPackage pages the
     * same set.
     */
    protected int getDataCount() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        QFilter[] filters = this.getQueryFilters();
        QFilter filter = new QFilter("calmainid", "=", 0L);
        int count = helper.count("hsas_caltable", new QFilter[]{filters[0], filter});
        return count;
    }

    /**
     * Drops the cached edits and changed columns and marks the model unchanged; rebuildGrid calls
     * it before reloading rows.
     */
    protected void clearChangeData() {
        this.getPageCache().remove("changeData");
        this.getPageCache().remove("changeColumn");
        this.getModel().setDataChanged(false);
    }

    /**
     * After a save, keeps only the edits that failed. The cached change data and change
     * description are removed, and when failed edits remain they become the new change data, with
     * changeColumn rebuilt as the union of their column keys. Example: {"1": {a}, "2": {a, b}}
     * gives {a, b}. With no failed edits the model is marked unchanged instead.
     */
    protected void resetChangeData(Map<String, Map<String, Object>> errChangeData) {
        this.getPageCache().remove("changeData");
        this.getPageCache().remove("changeDesc");
        if (errChangeData != null && !errChangeData.isEmpty()) {
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            pageCache.put("changeData", errChangeData);
            Set<String> changeColumn = Sets.newHashSetWithExpectedSize(16);

            for (Map<String, Object> data : errChangeData.values()) {
                changeColumn.addAll(data.keySet());
            }

            pageCache.put("changeColumn", changeColumn);
        } else {
            this.getModel().setDataChanged(false);
        }

    }

    protected void setAllEnable(boolean b) {
        this.getView().setEnable(b, KEYARRAY_LOCK);
    }

    /**
     * Looks up the user's name by id in bos_user; returns null when no user matches.
     */
    protected String getUserNameById(String userid) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("bos_user");
        QFilter[] filters = new QFilter[]{new QFilter("id", "=", userid)};
        DynamicObject lockUser = helper.queryOne("name", filters);
        return null != lockUser ? lockUser.getString("name") : null;
    }

    /**
     * Finds who holds the view mutex for this task. The task's record in hsas_caltablemutex is
     * looked up, and the lock information for that record id is read in the "view" mutex group.
     * The DataMutex is closed straight after the read, and a failure to close is only logged.
     * Returns the holder's user id, or null when there is no task id, no mutex record or no lock.
     */
    protected String getDataMutexLockUserId() {
        QFilter[] filters = this.getLockFilters();
        if (null == filters) {
            return null;
        } else {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltablemutex");
            DynamicObject calMutex = helper.queryOne("id", filters);
            if (null == calMutex) {
                return null;
            } else {
                String groupId = MutexHelper.getMutexGroupId("hsas_caltablemutex", "view");
                DataMutex dataMutex = DataMutex.create();
                long id = calMutex.getLong("id");
                Map<String, String> mutex = dataMutex.getLockInfo(String.valueOf(id), groupId, "hsas_caltablemutex");

                try {
                    dataMutex.close();
                } catch (IOException e) {
                    logger.error(e.getMessage());
                }

                if (null != mutex && !mutex.isEmpty()) {
                    return (String)mutex.get("userid");
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Locks every row on the page that may not be edited. A row stays editable only when the list
     * is in edit mode, its proration status is neither "1" nor "3", and its calstate cell holds
     * the description text of the uncalculated or calculated state. Lock indexes count from the
     * first row of the whole list. Example: 20 rows per page on page 3 give indexes 40 to 59.
     */
    protected void doLock(HSASPager pager, Map<String, Object> data) {
        boolean isEdit = (Boolean)this.getCustomParam("isEdit");
        logger.error(this.getView().getFormShowParameter().getFormId() + ";doLock:isEdit=" + isEdit);
        List<List<Object>> rows = (List)data.get("rows");
        Map<String, Integer> dataIndex = (Map)data.get("dataindex");
        String calStateStr = "";
        String prorationstatus = "";
        int pageRows = pager.getPageRows();
        int pageIndex = pager.getPageIndex() - 1;
        int index = pageRows * pageIndex;
        int rowIndex = index - 1;
        List<Integer> rowIndexList = new ArrayList(10);

        for (List<Object> rowData : rows) {
            ++rowIndex;
            calStateStr = rowData.get(dataIndex.get("calstate")) + "";
            prorationstatus = (String)rowData.get(dataIndex.get("prorationstatus"));
            if (isEdit && !SWCStringUtils.equals(prorationstatus, "1") && !SWCStringUtils.equals(prorationstatus, "3")
                && (CalStateEnum.UNCAL.getDesc().equals(calStateStr)
                    || CalStateEnum.CALED.getDesc().equals(calStateStr))) {
                continue;
            }

            rowIndexList.add(rowIndex);
        }

        if (rowIndexList.size() > 0) {
            int[] rowIndexs = rowIndexList.stream().mapToInt((i) -> {
                return i;
            }).toArray();
            EntryGrid grid = (EntryGrid)this.getView().getControl("entryentity");
            grid.setRowLock(true, rowIndexs);
        }

        logger.error(this.getView().getFormShowParameter().getFormId() + ";doLock:rowIndexs=" + rowIndexList);
    }

    /**
     * Takes the view mutex on the task's mutex record and then sets "isMutex" to "true" in the
     * page cache. The mutex is requested only when a mutex record exists for the task, and the
     * StringBuilder passed for the message is not read afterwards.
     */
    protected void addDataMutexLock() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltablemutex");
        QFilter[] filters = this.getLockFilters();
        DynamicObject calMutex = helper.queryOne("id", filters);
        if (null != calMutex) {
            String pkId = calMutex.getString("id");
            MutexHelper.require("hsas_caltablemutex", pkId, "view", new StringBuilder());
            SWCPageCache caltableCache = new SWCPageCache(this.getView());
            caltableCache.put("isMutex", "true");
        }

    }

    /**
     * Asks the permission service whether the current user, whose id is parsed from the request
     * context, holds permItemId on the given entity.
     */
    protected boolean checkPermission(String permItemId, String opName, String entryName) {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        return SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X", entryName, permItemId);
    }

    /**
     * Opens the record pkId of form formId in a new main tab in view-only status.
     */
    protected void showBaseDataPage(String formId, long pkId) {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId(formId);
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.setPkId(pkId);
        this.getView().showForm(baseShowParameter);
    }

    /**
     * Turns the grid's selected row indexes into record ids through the page's id map, which is
     * keyed by the row index as a string. Example: selection [0, 2] reads keys "0" and "2". Every
     * selected index must have an entry, because the value is parsed with Long.valueOf.
     */
    protected List<Long> getSelectRowIds() {
        HSASCalListService service = new HSASCalListService();
        EntryGrid grid = (EntryGrid)this.getView().getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        List<Long> idList = new ArrayList(selectRows.length);
        Map<String, String> calIdMap = service.getCalIdMap(this.getView().getPageId());
        if (selectRows.length > 0) {
            String calId = "";

            for(int i = 0; i < selectRows.length; ++i) {
                calId = (String)calIdMap.get(selectRows[i] + "");
                idList.add(Long.valueOf(calId));
            }
        }

        return idList;
    }

    /**
     * Loads every record id that matches the shared filter, summary and detail rows alike, in the
     * same order the grid uses.
     */
    protected List<Long> getAllRowIds() {
        QFilter[] filters = this.getQueryFilters();
        CalSchemeViewHelper calViewHelper = new CalSchemeViewHelper();
        Long calRuleId = calViewHelper.getCalRuleId(this.getView());
        Long calRuleVId = calViewHelper.getCalRuleVId(this.getView());
        Long viewselectId = (Long)this.getView().getFormShowParameter().getCustomParam("viewselectId");
        Long calTaskId = (Long)this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        HSASCalListHelper helper = new HSASCalListHelper();
        Map<String, DynamicObject> calSchemeViewMap = helper.getCalSchemeViewMap(calRuleId, viewselectId, calRuleVId);
        Map<String, Map<String, Object>> gridItemInfo = helper.getGridItemInfo(calTaskId, this.getView().getPageId());
        HSASCalListService service = new HSASCalListService();
        int currencyType = service.getCurrencyType(this.getCalTaskId(), this.getView());
        DynamicObject[] coll = BusinessDataServiceHelper.load("hsas_caltable", "id", filters,
            helper.getQueryOrderBySql(calSchemeViewMap, currencyType, gridItemInfo));
        List<Long> idList = new ArrayList(coll.length);

        for (DynamicObject dynamicObject : coll) {
            idList.add(dynamicObject.getLong("id"));
        }

        return idList;
    }

    /**
     * Builds the selection from the grid's own indexes instead of the list model. The primary key
     * is the record id string from the page's id map, and the bill number is the "number" from the
     * page's info map when it has one.
     */
    @Override
    protected ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
        HSASCalListService service = new HSASCalListService();
        EntryGrid grid = (EntryGrid)this.getView().getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        Map<String, String> calIdMap = service.getCalIdMap(this.getView().getPageId());
        String pageId = this.getView().getPageId();
        Map<String, Map<String, Object>> infoMap = service.getCalInfoMap(pageId);
        if (selectRows.length > 0) {
            String calId = "";

            for(int i = 0; i < selectRows.length; ++i) {
                calId = (String)calIdMap.get(selectRows[i] + "");
                ListSelectedRow selectedRow = new ListSelectedRow(calId, Boolean.TRUE);
                this.setBillNo(selectedRow, infoMap);
                selectedRows.add(selectedRow);
            }
        }

        return selectedRows;
    }

    /**
     * Loads all matching records in batches of 10000 through the multithreaded query service, with
     * the salary file number as the bill number. If the query is interrupted, the error is logged
     * and an empty selection is returned.
     */
    protected ListSelectedRowCollection getAllRows() {
        ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
        QFilter[] filters = this.getQueryFilters();
        String orderBy = this.getQueryOrderBy();
        int batchSize = 10000;
        DynamicObject[] coll = null;

        try {
            coll = SWCMultithreadedQueryService.getInstance().getData("hsas_caltable", "id,salaryfilev.number", filters,
                orderBy, batchSize);
        } catch (InterruptedException e) {
            logger.error("查询数据异常", e);
            coll = new DynamicObject[0];
        }

        for (DynamicObject dynamicObject : coll) {
            ListSelectedRow row = new ListSelectedRow(Long.valueOf(dynamicObject.getLong("id")), Boolean.valueOf(true));
            row.setBillNo(dynamicObject.getString("salaryfilev.number"));
            selectedRows.add(row);
        }

        return selectedRows;
    }

    /**
     * Both paths also load a row collection, but it is cleared and filled again from the summary
     * ids that the proration helper derives from the selected or all ids. Only those summary
     * primary keys, as Long values, come back.
     */
    protected ListSelectedRowCollection checkSelectRow(boolean isAll) {
        ListSelectedRowCollection rowList = null;
        List<Long> selectIds = null;
        if (isAll) {
            rowList = this.getAllRows();
            selectIds = this.getAllRowIds();
        } else {
            rowList = this.getSelectedRows();
            selectIds = this.getSelectRowIds();
        }

        List<Long> opList = HandleProrationHelper.getSummaryCaltableIdList(selectIds);
        rowList.clear();
        if (opList != null) {
            for (Long id : opList) {
                ListSelectedRow row = new ListSelectedRow();
                row.setPrimaryKeyValue(id);
                rowList.add(row);
            }
        }

        return rowList;
    }

    /**
     * Uses the selected ids, or all matching ids when nothing is selected, and returns the summary
     * record keys derived from them.
     */
    protected ListSelectedRowCollection checkSelectRow() {
        ListSelectedRowCollection rowList = new ListSelectedRowCollection();
        List<Long> selectIds = this.getSelectRowIds();
        if (SWCObjectUtils.isEmpty(selectIds)) {
            selectIds = this.getAllRowIds();
        }

        List<Long> opList = HandleProrationHelper.getSummaryCaltableIdList(selectIds);
        if (opList != null) {
            for (Long id : opList) {
                ListSelectedRow row = new ListSelectedRow();
                row.setPrimaryKeyValue(id);
                rowList.add(row);
            }
        }

        return rowList;
    }

    /**
     * Same mapping to summary records as checkSelectRow, but the primary keys here are set as
     * strings, and the helper's list must not be null.
     */
    protected ListSelectedRowCollection getSelectMainRows(List<Long> selectedIds) {
        ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
        List<Long> list = HandleProrationHelper.getSummaryCaltableIdList(selectedIds);
        list.forEach((id) -> {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(id.toString());
            selectedRows.add(row);
        });
        return selectedRows;
    }

    /**
     * Computes the same order SQL that getAllRowIds uses, from the scheme view, currency type and
     * grid item info, so getAllRows returns records in grid order.
     */
    private String getQueryOrderBy() {
        HSASCalListHelper helper = new HSASCalListHelper();
        CalSchemeViewHelper calViewHelper = new CalSchemeViewHelper();
        Long calRuleId = calViewHelper.getCalRuleId(this.getView());
        Long calRuleVId = calViewHelper.getCalRuleVId(this.getView());
        Long viewselectId = (Long)this.getView().getFormShowParameter().getCustomParam("viewselectId");
        Long calTaskId = (Long)this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        Map<String, DynamicObject> calSchemeViewMap = helper.getCalSchemeViewMap(calRuleId, viewselectId, calRuleVId);
        Map<String, Map<String, Object>> gridItemInfo = helper.getGridItemInfo(calTaskId, this.getView().getPageId());
        HSASCalListService service = new HSASCalListService();
        int currencyType = service.getCurrencyType(this.getCalTaskId(), this.getView());
        String orderBy = helper.getQueryOrderBySql(calSchemeViewMap, currencyType, gridItemInfo);
        return orderBy;
    }

    /**
     * Runs an operation of hsas_caltable on the given rows without going through the list model.
     * The form operation is taken from the entity's metadata and bound to this view, and it is
     * called as a remote invoke. The entity id and the big-data new-thread flag are stored on the
     * option, which is created when null. The confirm message is set to empty before execute.
     */
    public void invokeOperation(String operationKey, ListSelectedRowCollection selectedRows, OperateOption option) {
        String entityId = "hsas_caltable";
        FormOperate formOperate = (FormOperate)FormMetadataCache.getFormOperation(entityId, operationKey);
        formOperate.setEntityId(entityId);
        formOperate.setView(this.getView());
        formOperate.setListSelectedData(selectedRows);
        IEntityOperate entityOperate = (IEntityOperate)formOperate;
        entityOperate.setRemoteInvoke(true);
        if (option == null) {
            option = OperateOption.create();
        }

        option.setVariableValue("entityId", entityId);
        option.setVariableValue("bos_bigdata_newthread", String.valueOf(true));
        formOperate.setOption(option);
        formOperate.setConfirmMessage("");
        formOperate.execute();
    }

    /**
     * Sets the selected row's bill number from the info map entry for its primary key; a row, key
     * or map that is null, or a missing entry, leaves it unset.
     */
    private void setBillNo(ListSelectedRow selectedRow, Map<String, Map<String, Object>> infoMap) {
        if (selectedRow != null && selectedRow.getPrimaryKeyValue() != null && infoMap != null) {
            String id = selectedRow.getPrimaryKeyValue().toString();
            Map<String, Object> info = (Map)infoMap.get(id);
            if (info != null) {
                selectedRow.setBillNo((String)info.get("number"));
            }

        }
    }

    /**
     * Opens the operation result form with the given title and failure messages.
     */
    protected void showOperationResult(String operateName, String title, List<String> failList) {
        FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(operateName, title, failList);
        this.getView().showForm(parameters);
    }

    protected void showOperationResult(OperationResult operationResult) {
        this.showOperationResult(operationResult, null, null);
    }

    protected void showOperationResult(OperationResult operationResult, String operateName) {
        this.showOperationResult(operationResult, operateName, null);
    }

    /**
     * A success with no error or validation info shows a 5-second success notification. A single
     * record with a single failure shows that message as an error notification. Anything else
     * opens the result form, with a default title built from the bill count and success count when
     * none is given. Example: 5 records and 3 successful ids give 2 failures, a number that comes
     * from these counts and not from the failure list size.
     */
    protected void showOperationResult(OperationResult operationResult, String operateName, String title) {
        List<IOperateInfo> errorList = operationResult.getAllErrorOrValidateInfo();
        if (operationResult.isSuccess() && errorList.size() == 0) {
            this.getView().showSuccessNotification(operationResult.getMessage(), 5000);
        } else {
            List<String> failList = new ArrayList(errorList.size());

            for (IOperateInfo operateErrorInfo : errorList) {
                failList.add(operateErrorInfo.getMessage());
            }

            int successCount = operationResult.getSuccessPkIds().size();
            int total = operationResult.getBillCount();
            int failCount = total - successCount;
            if (failList.size() == 1 && total == 1) {
                this.getView().showErrorNotification((String)failList.get(0));
            } else {
                if (SWCStringUtils.isEmpty(title)) {
                    title = String.format(ResManager.loadKDString("共%s个记录，%s成功%s个，失败%s个",
                        "AbstractHSASCalTableListBasePlugin_36", "swc-hsas-formplugin", new Object[0]),
                        total, SWCStringUtils.isEmpty(operateName) ? "" : operateName, successCount, failCount);
                }

                FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(operateName, title, failList);
                this.getView().showForm(parameters);
            }
        }
    }

    /**
     * Wraps rebuildGrid in the view's loading indicator.
     */
    protected void rebuildGridShowLoading(boolean clearSelectRow, int pageIndex) {
        this.getView().showLoading(new LocaleString(""));
        this.rebuildGrid(clearSelectRow, pageIndex);
        this.getView().hideLoading();
    }

    /**
     * Edits count as pending when the page cache holds a non-empty "changeData" map, the same key
     * that resetChangeData fills with failed edits.
     */
    protected boolean getDataChanged() {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        Map changeColumn = (Map)pageCache.get("changeData", Map.class);
        return changeColumn != null && !changeColumn.isEmpty();
    }

    /**
     * Reuses the platform's "changed header fields" text and fills it with the changed column
     * names.
     */
    protected String getChangeDesc() {
        return String.format(ResManager.loadKDString("单据头变动字段：%s", "DirtyManager_0", "bos-entity-core", new Object[0]),
            this.buildDirtyPropNames());
    }

    /**
     * Turns the cached changed column keys into display names. Each key is resolved through the
     * task's entity type. Field properties come first, then the rest, each group in property
     * order. At most four names are listed, and a fifth or later change adds "..." instead.
     * Example: six changes give "A,B,C,D,...". An empty or missing set gives "".
     */
    private String buildDirtyPropNames() {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        Set<String> changeColumn = (Set)pageCache.get("changeColumn", Set.class);
        if (changeColumn != null && !changeColumn.isEmpty()) {
            MainEntityType mainEntityType = this.getEntityType();
            List<IDataEntityProperty> dirtyProps = new ArrayList(changeColumn.size());

            for (String propertyName : changeColumn) {
                dirtyProps.add(mainEntityType.getProperty(propertyName));
            }

            dirtyProps.sort(new Comparator<IDataEntityProperty>() {
                @Override
                public int compare(IDataEntityProperty o1, IDataEntityProperty o2) {
                    // Field properties sort as 0 and other properties as 1, so fields come first;
                    // within the same group, ordinal order decides.
                    int f1 = o1 instanceof IFieldHandle ? 0 : 1;
                    int f2 = o2 instanceof IFieldHandle ? 0 : 1;
                    return f1 != f2 ? f1 - f2 : o1.getOrdinal() - o2.getOrdinal();
                }
            });
            int i = 0;
            List<String> propNames = new ArrayList();

            for (IDataEntityProperty property : dirtyProps) {
                if (i > 3) {
                    propNames.add("...");
                    break;
                }

                // The display name is preferred when the property has one; otherwise the
                // property's internal name is shown.
                if (property instanceof DynamicProperty && ((DynamicProperty)property).getDisplayName() != null) {
                    propNames.add(((DynamicProperty)property).getDisplayName().toString());
                } else {
                    propNames.add(property.getName());
                }

                ++i;
            }

            return StringUtils.join(propNames.toArray(), ",");
        } else {
            return "";
        }
    }
}
