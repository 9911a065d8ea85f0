/*
 * Guards deletion of bank cards from the list with a chain of confirms tracked by two page-cache
 * flags. The first "dodelete" is cancelled after validateStatus, and deleteDo shows the first
 * confirm. Its Yes sets windowOne and runs validatorMainAccount, which blocks a main card whose
 * person keeps other active cards. Otherwise it re-invokes the delete, or first asks a second
 * confirm when the selection would leave a person with no active card; that Yes sets windowTwo.
 * With a flag set the delete runs; afterDoOperation refreshes and clears both flags, as does a No.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 银行卡删除按钮事件
 */
public class PerBankCardDelListPlugin extends AbstractListPlugin { 

    // 人员id
    private static final String PERSONID = "person.id";
    
    // 删除按钮
    private static final String DODELETE = "dodelete";
    
    // 是否主账户字段
    private static final String MAINACCOUNT = "mainaccount";
    
    // 第一次确认弹窗标记
    private static final String CACHE_WINDOW_ONE = "windowOne";
    
    // 第二次确认弹窗标记
    private static final String CACHE_WINDOW_TWO = "windowTwo";
 
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 获取操作实例
        FormOperate formoperate = (FormOperate) args.getSource();
        // 执行操作
        switch (formoperate.getOperateKey()) {
        // 银行卡删除按钮
        case DODELETE:  
            // 校验银行卡状态
            boolean isDelete = validateStatus(args);
            // The flags tell a re-invoked, already confirmed delete from the user's first click;
            // with either flag set the operation runs without a new dialog.
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            if (!isDelete && SWCStringUtils.isEmpty(pageCache.get(CACHE_WINDOW_TWO, String.class))
                    && SWCStringUtils.isEmpty(pageCache.get(CACHE_WINDOW_ONE, String.class))) {
                this.deleteDo(args);
                args.setCancel(true);
            }
            break;
        // Modify is also blocked for cards no longer in status "A", with no confirm.
        case "modify":
            validateStatus(args);
            break;
        default:
            break;
        }
    }

    /**
     * @Description 校验银行卡状态
     * @param args 操作参数
     * @return 银行卡是否已删除
     */
    private boolean validateStatus(BeforeDoOperationEventArgs args) {
        IListView listView = (IListView) this.getView();
        // Every selected row is checked.
        Object[] pkIds = listView.getSelectedRows().getPrimaryKeyValues();
        QFilter qIdFilter = new QFilter("id", "in", pkIds);
 
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_perbankcard");
        DynamicObject[] perBankCardDyobjs = serviceHelper.query("status", new QFilter[] {qIdFilter});
        for (DynamicObject perBankCardDyobj : perBankCardDyobjs) {
            // The first selected card whose status is not "A" cancels the whole operation and ends
            // the scan; e.g. two active cards and one other give a single error and true.
            if (!"A".equals(perBankCardDyobj.getString("status"))) {
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString(
                        "所选择的银行卡已删除。", "PerBankCardDelListPlugin_4", "swc-hsas-formplugin", new Object[0]));
                return true;
            }
        }
        // Also false when no rows come back, e.g. for an empty selection.
        return false;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 获取操作实例
        FormOperate formoperate = (FormOperate) afterDoOperationEventArgs.getSource();
        // 执行操作
        switch (formoperate.getOperateKey()) {
        // 删除
        case DODELETE:
            // The refresh and flag reset run even when the delete failed, so the next click starts
            // a fresh confirm chain.
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("删除成功", "PerBankCardDelListPlugin_2", "swc-hsas-formplugin", new Object[0]));
            }
            this.getView().invokeOperation("refresh");
            this.removeCache();
            break;
        default:
            break;
        }
    }

    /**
     * @Description 弹出删除确认框
     * @param args
     */
    public void deleteDo(BeforeDoOperationEventArgs args) {
        // The callback id equals the operation key, which is how confirmCallBack recognises both
        // delete confirms.
        ConfirmCallBackListener confirmCallBackOne = new ConfirmCallBackListener(DODELETE, this);
        String confirmTipOne = ResManager
                .loadKDString("是否确认删除银行卡", "PerBankCardDelListPlugin_0", "swc-hsas-formplugin", new Object[0]);
        this.getView().showConfirm(confirmTipOne, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackOne);
        args.setCancel(true);
    }

    /**
     * @Description 校验所选银行卡是否为主账户
     */
    public void validatorMainAccount() {
        IListView listView = (IListView) this.getView();
        Object[] pkIds = listView.getSelectedRows().getPrimaryKeyValues();
        QFilter qIdFilter = new QFilter("id", "in", pkIds);
 
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_perbankcard");
        DynamicObject[] perBankCardDyobjs = serviceHelper.query(PERSONID + "," + MAINACCOUNT, new QFilter[] {qIdFilter});
        // Set when any selected card is the last active card of its person.
        boolean lastCard = false;
        for (DynamicObject perBankCardDyobj : perBankCardDyobjs) {
            long personId = perBankCardDyobj.getLong(PERSONID);

            // 查出这个人的所有银行卡
            QFilter perBankCardFilter = new QFilter(PERSONID, "=", personId);
            QFilter statusFilter = new QFilter("status", "=", "A");

            // Counts the person's cards in status "A" that are not selected.
            int perBankCardDyobjsLen = serviceHelper.count(new QFilter[] {perBankCardFilter, statusFilter,
                    new QFilter("id", "not in", pkIds)});
            // The main-account block applies only when the person keeps other active cards; a
            // person's last card may be deleted even if it is main.
            if (perBankCardDyobjsLen > 0) {
                boolean mainAccount = perBankCardDyobj.getBoolean(MAINACCOUNT);
                // 是否主账户
                if (mainAccount) {
                    this.getView().showErrorNotification(ResManager.loadKDString(
                            "该银行卡为主账户银行卡，请先设置其它银行卡为主账户后再删除！", "PerBankCardDelListPlugin_1","swc-hsas-formplugin", new Object[0]));
                    // Clearing the flags after a block makes the next delete click start again
                    // from the first confirm.
                    this.removeCache();
                    return;
                }
            } else {
                lastCard = true;
            }
        }
        // No selected card leaves its person without cards, so the delete is re-invoked at once;
        // windowOne is already set, so beforeDoOperation lets it run.
        if (!lastCard) {
            this.getView().invokeOperation(DODELETE);
        } else {
            // For a selected card that is its person's last active card a second confirm warns
            // that no card will be left for pay; its Yes sets windowTwo.
            ConfirmCallBackListener confirmCallBackTwo = new ConfirmCallBackListener(DODELETE, this);
            String confirmTipTwo = ResManager.loadKDString("删除后，将没有银行卡可以发薪，是否继续?",
                    "PerBankCardDelListPlugin_3", "swc-hsas-formplugin", new Object[0]);
            this.getView().showConfirm(confirmTipTwo, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackTwo);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (SWCStringUtils.equals(DODELETE, messageBoxClosedEvent.getCallBackId())) {
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            switch (messageBoxClosedEvent.getResult()) {
            case Yes:
                // 判断是否第一次删除
                if (SWCStringUtils.isEmpty(pageCache.get(CACHE_WINDOW_ONE, String.class))) {
                    pageCache.put(CACHE_WINDOW_ONE, Boolean.TRUE);
                    this.validatorMainAccount();
                } else if (SWCStringUtils.isEmpty(pageCache.get(CACHE_WINDOW_TWO, String.class))) {
                    pageCache.put(CACHE_WINDOW_TWO, Boolean.TRUE);
                    this.getView().invokeOperation(DODELETE);
                }
                break;
            // A No on either confirm clears both flags so the chain restarts.
            case No:
                this.removeCache();
            default:
                break;
            }
        }
    }

    /**
     * @Description 清除缓存
     */
    public void removeCache() {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        pageCache.remove(CACHE_WINDOW_ONE);
        pageCache.remove(CACHE_WINDOW_TWO);
    }
}
