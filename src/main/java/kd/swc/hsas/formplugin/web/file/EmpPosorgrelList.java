/*
 * Opens the add and view dialogs for employment-history records from a list nested in a
 * salary-file page. After a successful new operation, a modal add form opens with the person and
 * salary file ids taken from the model two views up, and closing it refreshes the parent view.
 * After a successful edit operation, the selection is counted by distinct primary key, and exactly
 * one record opens a modal view form that carries the status cached in the parent view.
 */
package kd.swc.hsas.formplugin.web.file;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 * 工作经历档案变更记录列表插件
 *
 */
public class EmpPosorgrelList extends AbstractListPlugin {

    private static final String OP_EDIT = "donothing_edit";
    private static final String OP_NEW = "donothing_new";
    private static final Log logger = LogFactory.getLog(EmpPosorgrelList.class);

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        IListView listView = (IListView) this.getView();
        // The selection is read after the operation has finished, so it holds the rows selected at
        // that point.
        ListSelectedRowCollection selectRows = listView.getSelectedRows();
        switch (key) {
            case OP_NEW:
                // A failed operation opens no form.
                if (args.getOperationResult().isSuccess()) {
                    this.showAddNewPage();
                }
                break;
            case OP_EDIT:
                if (args.getOperationResult().isSuccess()) {
                    // Rows are counted by distinct primary key, so several selected entry rows of
                    // one record count as one. For example, two rows both with key 100 give a
                    // count of 1 and open record 100.
                    Set<Long> selectRowSetForCount = new HashSet<>();
                    for (ListSelectedRow selectRow : selectRows) {
                        selectRowSetForCount.add((Long) selectRow.getPrimaryKeyValue());
                    }
                    int selectRow = selectRowSetForCount.size();
                    if (selectRow == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选中一行数据，编辑保存后现有的数据会保存历史版本", "EmpPosorgrelList_0",
                                "swc-hsas-formplugin", new Object[]{}));
                    } else if (selectRow == 1) {
                        // The first selected row's key is used, and it equals the only distinct
                        // key.
                        this.showViewPage(selectRows.get(0).getPrimaryKeyValue());
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据", "EmpPosorgrelList_1",
                                "swc-hsas-formplugin", new Object[]{}));
                    }
                }
                break;
            default:
                break;
        }

    }

    // 打开新增页面
    private void showAddNewPage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hsas_empposorgrel_add");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The "callback" action id links the closing of this form to the refresh in
        // closedCallBack.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "callback"));
        // Person and salary file come from the model of the view two levels up. A missing value
        // just leaves that parameter out.
        DynamicObject person = (DynamicObject) this.getView().getParentView().getParentView().getModel().getValue("person");
        if (null != person) {
            formShowParameter.setCustomParam("personid", person.getString("id"));
        }
        DynamicObject salaryFile = (DynamicObject) this.getView().getParentView().getParentView().getModel().getValue("salaryfile");
        if (null != salaryFile) {
            formShowParameter.setCustomParam("salaryifileid", salaryFile.getString("id"));
        }
        logger.info("------------调用列表操作-----------------进入打开新增页面：");
        this.getView().showForm(formShowParameter);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "callback":
                //新增页面关闭后刷新父页面
                this.getView().getParentView().invokeOperation("refresh");
                this.getView().sendFormAction(this.getView().getParentView());
                break;
            default:
                break;
        }
    }

    /**
     * 打开查看页面
     *
     * @param pkId 选中行的主键
     */
    private void showViewPage(Object pkId) {
        // The status is read from the parent view's page cache and is passed even when it is null.
        SWCPageCache pageCache = new SWCPageCache(this.getView().getParentView());
        String status = pageCache.get("status", String.class);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hsas_empposorgrel_view");
        formShowParameter.setCustomParam("status", status);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        DynamicObject salaryFile = (DynamicObject) this.getView().getParentView().getParentView().getModel().getValue("salaryfile");
        if (null != salaryFile) {
            formShowParameter.setCustomParam("salaryfileid", salaryFile.getString("id"));
        }
        DynamicObject person = (DynamicObject) this.getView().getParentView().getParentView().getModel().getValue("person");
        if (null != person) {
            formShowParameter.setCustomParam("personid", person.getString("id"));
        }
        // A null key leaves out the record id, so the view form opens without one.
        if(null != pkId){
            formShowParameter.setCustomParam("empposorgrelid", pkId);
        }
        this.getView().showForm(formShowParameter);
    }


}
