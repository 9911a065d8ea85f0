/*
 * Replaces the hyperlink action of the allocation feedback list: the clicked row's salary file is
 * loaded and opened through the salary file helper. If the feedback record no longer exists, an
 * error is shown and the list is refreshed.
 */
package kd.swc.hsas.formplugin.web.costallot;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.swc.hsas.business.cal.helper.AllotDetailHelper;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 分配反馈记录列表插件
 *
 */
public class AllotFeedbackList extends SWCDataBaseList {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // 取消默认的超链接处理，改为打开人员档案
        args.setCancel(true);
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        Long pkId = (Long) billList.getFocusRowPkId();

        // 查询人员档案ID
        DynamicObject feedback = AllotDetailHelper.queryFeedbackByPkId("salaryfile", pkId);
        // 记录被删除
        if (feedback == null) {
            getView().showErrorNotification(ResManager.loadKDString("数据已不存在，可能被其他人删除了",
                "AllotFeedbackList_0", "swc-hsas-formplugin", new Object[0]));
            getView().invokeOperation("refresh");
            return;
        }
        // Only the salaryfile field was queried, so its id is read through the salaryfile.id path.
        Long salaryFileId = feedback.getLong("salaryfile.id");
        SWCSalaryFileServiceHelper.assembleSalaryFileDataAndOpenFormView(salaryFileId, this.getView());
    }
}
