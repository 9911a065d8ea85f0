/*
 * Handles the salary file list's import and template-export operations after they run. The import
 * keys open the modal import start page, either for the list's own entity or for
 * "hsas_taxfiletmp", passing the "hastaxfileperm" flag from the page cache. The template export
 * either exports the selected rows or, with nothing selected, asks to export the whole list; the
 * choice is stored as "selectIds" and "total" in this page's cache before the modal exporting page
 * opens with this page's id as "targetpageid".
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.formplugin.web.SWCHisBaseDataList;

public class SalaryFileExportPlugin extends SWCHisBaseDataList {

  /**
   * 引出确认框回调标识
   */
  private static final String EVENT_COMMFIREEXPORT = "commfireExport";

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs args) {
    super.afterDoOperation(args);
    String operKey = args.getOperateKey();
    switch (operKey) {
      case "donothing_import":
        importData();
        break;
      case "import_taxfile":// 仅导入个税文件
        onlyImportTaxfile();
        break;
      case "export_template":
        exportByImportTemplate();
        break;
      default:
        break;
    }
  }

  /**
   * The cached "hastaxfileperm" string goes through Boolean.valueOf, so a missing or non-"true"
   * value is passed as false.
   */
  private void importData() {
    FormShowParameter importShowParameter = new FormShowParameter();
    importShowParameter.setCustomParam("entityid",
        ((IListView) this.getView()).getBillFormId());
    importShowParameter.setCustomParam("hastaxfileperm",
        Boolean.valueOf(this.getPageCache().get("hastaxfileperm")));
    importShowParameter.setFormId("hsas_person_importstart");
    importShowParameter.getOpenStyle().setShowType(ShowType.Modal);
    importShowParameter.setCaption(ResManager.loadKDString("个人发薪档案引入起始页",
        "SalaryFileList_0", "swc-hsas-formplugin"));
    this.getView().showForm(importShowParameter);
  }

  /**
   * 仅导入个税文件
   */
  private void onlyImportTaxfile() {
    FormShowParameter importShowParameter = new FormShowParameter();
    importShowParameter.setCustomParam("entityid",
        "hsas_taxfiletmp");
    importShowParameter.setCustomParam("hastaxfileperm",
        new SWCPageCache(this.getView()).get("hastaxfileperm",boolean.class));
    importShowParameter.setFormId("hsas_person_importstart");
    importShowParameter.getOpenStyle().setShowType(ShowType.Modal);
    importShowParameter.setCaption(ResManager.loadKDString("个税业务档案引入起始页",
        "SalaryFileExportPlugin_0", "swc-hsas-formplugin"));
    this.getView().showForm(importShowParameter);
  }

  /**
   * 按引入模板引出
   */
  private void exportByImportTemplate() {
    // Primary keys are cast to Long, so the list's keys must be Long values.
    ListSelectedRowCollection selectedRows = this.getSelectedRows();
    List<Long> selectIds = new ArrayList<>(selectedRows.size());
    selectedRows.forEach(obj -> selectIds.add((Long) obj.getPrimaryKeyValue()));
    BillList billList = (BillList) this.getView().getControl("billlistap");
    // The full list count is read before branching because it feeds the confirm text when no row
    // is selected.
    int count = billList.queryBillDataCount();

    // With no selection, 250 rows in the list give a prompt to export 250 bills. "total" becomes
    // "250" and "selectIds" is not written, and only a Yes in confirmCallBack opens the page with
    // isexportall true.
    if (selectIds.size() == 0) {
      String message =
          String.format(ResManager.loadKDString("当前操作将引出%d张单据，确认是否引出？",
              "PersonStartImportPlugin_3", "swc-hsas-formplugin"), count);
      this.getView().showConfirm(message, MessageBoxOptions.YesNo,
          new ConfirmCallBackListener(EVENT_COMMFIREEXPORT, this));
      this.getPageCache().put("total", String.valueOf(count));
      return;
    }
    // With a selection, 3 ticked rows give "selectIds" as a JSON array of 3 ids and "total" as
    // "3", and the page opens with isexportall false.
    this.getPageCache().put("selectIds", SerializationUtils.toJsonString(selectIds));
    this.getPageCache().put("total", String.valueOf(selectIds.size()));
    this.openExportingPage(false);
  }

  /**
   * 打开引出进度界面
   * 
   * @param isExportAll 是否引出所有
   */
  private void openExportingPage(boolean isExportAll) {
    IFormView formView = this.getView();
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId("hsas_salaryfile_exporting");
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    // Passes the raw cached string, not the boolean converted in importData.
    showParameter.setCustomParam("hastaxfileperm", this.getPageCache().get("hastaxfileperm"));
    showParameter.setCustomParam("entityName",
        ResManager.loadKDString("个人发薪业务档案", "PersonStartImportPlugin_5",
            "swc-hsas-formplugin"));
    // Gives the exporting page this list's page id, the page whose cache holds "selectIds" and
    // "total".
    showParameter.setCustomParam("targetpageid", this.getView().getPageId());
    showParameter.setCustomParam("isexportall", isExportAll);
    showParameter.setCustomParam("isimport", Boolean.FALSE);
    // 打开模态页面
    formView.showForm(showParameter);
  }

  @Override
  public void confirmCallBack(MessageBoxClosedEvent e) {
    super.confirmCallBack(e);
    // Only a Yes answer on the export-all confirm opens the exporting page, and other answers do
    // nothing.
    if (e.getResult() == MessageBoxResult.Yes) {
      switch (e.getCallBackId()) {
        case EVENT_COMMFIREEXPORT:
          openExportingPage(true);
          break;
        default:
          break;
      }
    }
  }
}
