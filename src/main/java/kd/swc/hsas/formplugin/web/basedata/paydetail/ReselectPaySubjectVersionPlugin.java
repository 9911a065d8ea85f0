/*
 * Fills the entry grid from the caller's parameters when the form opens; on the OK button it turns
 * the chosen versions into a map. It stores that map in the app cache of the calling page, hands
 * the same map back to the parent view, and closes.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 重选支付主体版本弹窗（hsas_reselectpaysubjectv）：每个支付主体（paySubjectIdSet）一行，用户为其选定新版本；
 * 确定后，选定的版本（支付主体 id -> 版本 id）放入发放明细列表页面（pageId）的 AppCache 的 paySubjectAndHisMap，
 * 设置出纳系统操作（modifypaysubjectv）据此改挂明细。
 */
public class ReselectPaySubjectVersionPlugin extends AbstractFormPlugin {

    private static final String ENTRY = "entryentity";
    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String paySubjectIds = getView().getFormShowParameter().getCustomParam("paySubjectIdSet");
        // paySubjectIdSet is read as a JSON list of id strings, and each id gets its own row, so a
        // repeated id gives a repeated row. An id that is not numeric makes Long.valueOf throw.
        List<String> ids = SerializationUtils.fromJsonStringToList(paySubjectIds, String.class);
        for (String id : ids) {
            int row = getModel().createNewEntryRow(ENTRY);
            getModel().setValue("paysubject", Long.valueOf(id), row);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Clicks on any other registered control pass through with nothing done.
        if (!BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        // 未选版本的支付主体不放入：其明细设置出纳系统失败
        Map<String, String> paySubjectAndHisMap = new HashMap<>(16);
        for (DynamicObject row : getModel().getEntryEntity(ENTRY)) {
            DynamicObject his = row.getDynamicObject("paysubjecthis");
            if (his != null) {
                // The key is the picked version's bo, not the row's paysubject field, and a later
                // row whose version has the same bo overwrites an earlier one.
                paySubjectAndHisMap.put(String.valueOf(his.getLong("bo")), his.getString("id"));
            }
        }
        String pageId = getView().getFormShowParameter().getCustomParam("pageId");
        // The map goes to the cache under the pageId passed by the caller and is also returned to
        // the parent, so both receive the same object.
        AppCache.get(pageId).put("paySubjectAndHisMap", paySubjectAndHisMap);
        getView().returnDataToParent(paySubjectAndHisMap);
        getView().close();
    }
}
