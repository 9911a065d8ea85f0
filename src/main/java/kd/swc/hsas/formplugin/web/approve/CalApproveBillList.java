/*
 * Approval bill list that stops submit, unsubmit and delete when no rows are selected, turns the
 * user's submit into a second submit that carries a confirm flag, and replaces the standard
 * operation messages with result views built by a helper. It also opens the approval bill template
 * list for users who hold the required permission, and pins the sequence, bill number and bill
 * name columns. It presets quick filters from custom parameters passed by the opening form, clears
 * the default of the business unit common filter, and sets page cache flags when a bill link is
 * clicked.
 */
package kd.swc.hsas.formplugin.web.approve;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCAdminOrgPermList;

import org.apache.commons.lang3.StringUtils;

/**
 * 核算审批单列表
 */
public class CalApproveBillList extends SWCAdminOrgPermList {

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    //如果数据发生了修改, 则直接返回, 不做校验
    boolean dataChanged = this.getModel().getDataChanged();
    if (dataChanged) {
      return;
    }
    FormOperate formOperate = (FormOperate) args.getSource();
    String opKey = formOperate.getOperateKey();
    // Unsubmit and delete need only a non-empty selection; submit also goes through the confirm
    // round trip in checkSubmitOperation.
    switch (opKey) {
      case "submit":
        checkSubmitOperation(args);
        break;
      case "unsubmit":
        checkIsSelect(args);
        break;
      case "delete":
        checkIsSelect(args);
        break;
      default:
        break;
    }
  }


  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    addItemClickListeners("to_apvtpl");
  }

  @Override
  public void itemClick(ItemClickEvent evt) {
    super.itemClick(evt);
    String key = evt.getItemKey();
    switch (key) {
      //跳转审批单模板
      case "to_apvtpl":
        //查询审批单模板权限
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // The current user from the request context is checked against this list's entity with
        // fixed permission codes; without the permission the click does nothing and no message is
        // shown.
        boolean permFlag = SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X",this.getView().getEntityId(), "0VYYLFGYBR=D");
        if (permFlag){
          ListShowParameter showParameter = new ListShowParameter();
          showParameter.setBillFormId("hsas_approvebilltpl");
          showParameter.getOpenStyle().setShowType(ShowType.Modal);
          this.getView().showForm(showParameter);
        }
        break;
      default:
        break;
    }
  }

  /**
   * 校验是否勾选
   */
  protected void checkIsSelect(BeforeDoOperationEventArgs args) {
    IListView listView = (IListView) this.getView();
    ListSelectedRowCollection selectRows = listView.getSelectedRows();
    // Cancelling here stops the operation before it runs, after a tip asks the user to select
    // rows.
    if (selectRows.isEmpty()) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据", "CalApproveBillList_1", "swc-hsas-formplugin"));
      args.setCancel(true);
    }
  }


  /**
   * 校验是否勾选, 并以确认标识重新发起提交
   */
  protected void checkSubmitOperation(BeforeDoOperationEventArgs args) {
    FormOperate formOperate = (FormOperate) args.getSource();
    // The confirm variable is absent when the user clicks, so it defaults to false; the
    // resubmission below sets it to true, which makes the second pass skip this block.
    boolean idConfirm = Boolean.parseBoolean(formOperate.getOption().getVariableValue("confirm", String.valueOf(false)));
    if (!idConfirm) {
      IListView listView = (IListView) this.getView();
      ListSelectedRowCollection selectRows = listView.getSelectedRows();
      if (selectRows.isEmpty()) {
        this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据", "CalApproveBillList_1", "swc-hsas-formplugin"));
        args.setCancel(true);
        return;
      }
      OperateOption option = OperateOption.create();
      option.setVariableValue("pageId", this.getView().getPageId());
      option.setVariableValue("confirm", "true");
      option.setVariableValue("source", "FormList");
      // Trace: the user clicks submit, confirm defaults to false, rows are selected, so submit is
      // invoked again with confirm true, the page id and source FormList, and the original call is
      // cancelled; the second call arrives with confirm true and goes ahead.
      this.getView().invokeOperation("submit", option);
      args.setCancel(true);
    }
  }

  @Override
  public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
    // In lookup mode no columns are pinned.
    if (listShowParameter.isLookUp()) {
      return;
    }
    List<IListColumn> columns = args.getListColumns();
    for (IListColumn iListColumn : columns) {
      String listFieldKey = iListColumn.getListFieldKey();
      // 将序号、单据编号、单据名称列固定
      if ("fseq".equals(listFieldKey) || "billno".equals(listFieldKey) || "billname".equals(listFieldKey)) {
        iListColumn.setFixed(true);
      }
    }
  }

  @Override
  public void filterContainerInit(FilterContainerInitArgs args) {
    super.filterContainerInit(args);

    // 根据页面传入的参数预置快速过滤条件
    FormShowParameter formShowParameter = this.getView().getFormShowParameter();
    if (null != formShowParameter) {

      List<FilterColumn> columns = args.getFastFilterColumns();

      // A default is applied only when the column is among the quick filters and the matching
      // custom parameter is non-empty; otherwise the filter keeps its own default.
      if (columns != null && !columns.isEmpty()) {
        for (FilterColumn column : columns) {
          String fieldName = column.getFieldName();
          switch (fieldName) {
            //计算任务编号
            case "caltask.number":
              String defaultTaskNumber = (String) formShowParameter.getCustomParam("defaultTaskNumber");
              if (SWCStringUtils.isNotEmpty(defaultTaskNumber)) {
                column.setDefaultValue(defaultTaskNumber);
              }
              break;
            //审批单编号
            case "billno":
              String approveBillNo = (String) formShowParameter.getCustomParam("defaultApproveBillNo");
              if (SWCStringUtils.isNotEmpty(approveBillNo)) {
                column.setDefaultValue(approveBillNo);
              }
              break;
            default:
              break;
          }
        }
      }
    }
    // 清除常用过滤条件"业务单元"的默认值
    List<FilterColumn> fastFilterColumns = args.getCommonFilterColumns();
    // Despite the variable name, these are the common filter columns; only org.name has its
    // default cleared, so no business unit is preselected.
    fastFilterColumns.forEach(filterColumn -> {
      String fieldName = filterColumn.getFieldName();
      if (SWCStringUtils.equals(fieldName, "org.name")) {
        filterColumn.setDefaultValue(null);
      }
    });
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs args) {
    super.afterDoOperation(args);
    String opKey = args.getOperateKey();
    OperationResult operationResult = args.getOperationResult();
    // With no result there is nothing to show, and the standard message is left as it is.
    if (operationResult == null) {
      return;
    }
    // The standard message is turned off for every operation that returns a result, so the
    // helper's display for submit, unsubmit and delete is shown instead; other operations show no
    // message from this plugin.
    operationResult.setShowMessage(false);
    HSASCalApproveBillHelper helper = new HSASCalApproveBillHelper();
    switch (opKey) {
      case "submit":
        helper.showSubmitBillResult(operationResult, this.getView());
        break;
      case "unsubmit":
        helper.showUnsubmitBillResult(operationResult, this.getView());
        break;
      case "delete":
        helper.showDeleteBillResult(operationResult, this.getView());
        break;
      default:
        break;
    }
  }

  @Override
  public void billListHyperLinkClick(HyperLinkClickArgs args) {
    IPageCache pageCache = this.getView().getPageCache();
    // Every hyperlink click sets isneedcollapse to true; only a click on the bill number also sets
    // openway to 1.
    pageCache.put("isneedcollapse", "true");
    if (StringUtils.equals("billno", args.getHyperLinkClickEvent().getFieldName())) {
      pageCache.put("openway", "1");
    }
  }
}
