/*
 * Runs an import dialog in which a user uploads an Excel file, checks it and then hands it to an
 * importing page. The "entityid" custom parameter drives everything here: the title, which import
 * types are shown, which template is downloaded and what row 0 of the file must name. An upload
 * first checks the per-user app cache for the same file already being imported, then reads the
 * file and uses the "startvalidate" page-cache flag to learn whether row 0 passed. "btnok" repeats
 * the duplicate check and opens "hsas_person_importing" with the entity id, url and import type.
 * For "hsas_taxfiletmp", "btndownload" opens an export page instead of downloading a template, and
 * asks first when nothing is selected in the parent list.
 */
package kd.swc.hsas.formplugin.web.basedata.person;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.list.BillList;
import kd.swc.hsas.business.dataport.ExportHelper;
import kd.swc.hsas.business.dataport.PersonImportHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 基础人力页面，员工引入插件
 */
public class PersonStartImportPlugin extends AbstractFormPlugin implements UploadListener {
    /**
     * Callback id set on the confirm box in exportTaxTemplate and matched in confirmCallBack, so
     * both places must use this same value.
     */
    private final static String EVENT_COMMFIREEXPORT = "commfireExport";

    @Override
    public void initialize() {
        // click() dispatches on these keys, so each key must match a case there.
        addClickListeners("btnok", "btndownload", "btnresetfile");
        // 文件上传控件添加监听
        Image uploadControl = this.getControl("btnupload");
        // Registering this plugin as the listener is what makes upload() receive the uploaded file
        // urls.
        uploadControl.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The file panel stays hidden until upload() accepts a file.
        getView().setVisible(false, new String[]{"filepanel"});
        getView().setEnable(false, new String[]{"keyfields"});
        // The opening view supplies the entity id, and the steps below depend on it.
        String entityId = (String)getView().getFormShowParameter().getCustomParam("entityid");
        hideImportType(entityId);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        Label title = this.getControl("title");
        title.setText(mainEntityType.getDisplayName().toString());
    }

    private void hideImportType(String entityId) {
        // An empty entity id skips the switch, so every import-type option stays visible.
        if (!SWCStringUtils.isEmpty(entityId)) {
            // 根据实体不同控制是否显示更新类型单选框
            switch (entityId) {
                case "hsas_person":
                    // 员工信息不需要更新类型
                    getView().setVisible(false, "override");
                    break;
                case "hsas_salaryfile":
                    // 薪酬档案不需要更新类型
                    getView().setVisible(false, "override");
                    break;
                case "hsas_taxfiletmp":
                    // 个税档案模板固定为覆盖方式
                    getView().setVisible(false, "new");
                    // Forcing "override" here means getTransferData passes "override" instead of
                    // its default "new".
                    getModel().getDataEntity().set("importtype", "override");
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        String currentkey = ((Control)evt.getSource()).getKey();
        switch (currentkey) {
            case "btnok": {
                // 导入
                importData();
                break;
            }
            case "btndownload": {
                // 下载模板
                FormShowParameter showParameter = this.getView().getFormShowParameter();
                String entityId = (String)showParameter.getCustomParam("entityid");
                // A missing flag counts as no tax-file permission.
                boolean hasTaxFilePerm = showParameter.getCustomParam("hastaxfileperm") == null ? false
                    : (Boolean)showParameter.getCustomParam("hastaxfileperm");
                if (!SWCStringUtils.isEmpty(entityId)) {
                    // downUrl stays empty for the tax template and for unknown entities, so no
                    // download action is sent for them.
                    String downUrl = "";
                    // 根据实体不同导出模板不同
                    switch (entityId) {
                        case "hsas_person": {
                            // 员工信息是人员引入
                            downUrl = ExportHelper
                                .getImportTemplate(PersonImportHelper.getPersonImportEntityRel());
                            break;
                        }
                        case "hsas_salaryfile": {
                            // 薪酬档案
                            // 有个税申报权限，下载薪酬档案个税专项扣除的模板
                            if (hasTaxFilePerm) {
                                downUrl = ExportHelper.getImportTemplate(
                                    PersonImportHelper.getSalaryAndTaxTempImportEntityRel());
                            } else {
                                downUrl = ExportHelper.getImportTemplate(
                                    PersonImportHelper.getSalaryFileImportEntityRel());
                            }
                            break;
                        }
                        case "hsas_taxfiletmp": {
                            // 个税申报模板档案直接导出引入
                            exportTaxTemplate();
                            break;
                        }
                        default:
                            break;
                    }
                    if (!SWCStringUtils.isEmpty(downUrl)) {
                        // The client fetches the template from downUrl through the "download"
                        // action.
                        IClientViewProxy clientViewProxy =
                            (IClientViewProxy)getView().getService(IClientViewProxy.class);
                        clientViewProxy.addAction("download", downUrl);
                    }
                }
                break;
            }
            case "btnresetfile": {
                // 重新上传
                getModel().setValue("filename", "");
                getModel().setValue("filepath", "");
                getView().setVisible(false, "filepanel");
                getView().setVisible(true, "uploadpanel");
                break;
            }
            default:
                break;
        }
    }

    // 导出模板
    private void exportTaxTemplate() {
        // The selection is read from the "billlistap" list on the parent view, so this dialog has
        // to be opened from a page that has that list.
        IFormView parentView = getView().getParentView();
        BillList billList = parentView.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        List<Long> selectIds = new ArrayList<>(selectedRows.size());
        // Each primary key is cast to Long.
        selectedRows.forEach(obj -> selectIds.add((Long)obj.getPrimaryKeyValue()));
        // The cache belongs to the parent view, whose page id is passed to the export page as
        // "targetpageid" so that page can find "selectIds" and "total".
        SWCPageCache pageCache = new SWCPageCache(parentView);
        // With no rows selected, the user is asked to confirm exporting every row in the list, for
        // example 250, and that count is cached as "total" before the answer comes. "selectIds" is
        // not stored on this path. A Yes answer opens the export page with isExportAll true.
        if (selectIds.size() == 0) {
            int count = billList.queryBillDataCount();
            String message =
                String.format(ResManager.loadKDString("当前操作将引出%d张单据，确认是否引出？",
                    "PersonStartImportPlugin_3", "swc-hsas-formplugin"), count);
            this.getView().showConfirm(message, MessageBoxOptions.YesNo,
                new ConfirmCallBackListener(EVENT_COMMFIREEXPORT, this));
            pageCache.put("total", String.valueOf(count));
            return;
        }
        pageCache.put("selectIds", selectIds);
        pageCache.put("total", String.valueOf(selectIds.size()));
        openExportingPage(false);
    }

    /**
     * isExportAll tells the export page to use every row, not the cached "selectIds".
     */
    private void openExportingPage(final boolean isExportAll) {
        IFormView formView = this.getView();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_salaryfile_exporting");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("hastaxfileperm", Boolean.TRUE);
        showParameter.setCustomParam("entityName", ResManager.loadKDString("模板",
            "PersonStartImportPlugin_4", "swc-hsas-formplugin"));
        showParameter.setCustomParam("targetpageid", getView().getParentView().getPageId());
        showParameter.setCustomParam("isexportall", isExportAll);
        showParameter.setCustomParam("isimport", Boolean.TRUE);
        formView.showForm(showParameter);

    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // On any other answer nothing opens, and only the cached "total" remains.
        if (e.getResult() == MessageBoxResult.Yes) {
            switch (e.getCallBackId()) {
                case EVENT_COMMFIREEXPORT:
                    this.openExportingPage(true);
                    break;
                default:
                    break;
            }
        }
    }

    private void importData() {
        String url = (String)this.getModel().getValue("filepath");
        // A blank path only shows a notification; nothing is thrown.
        if (StringUtils.isBlank(url)) {
            getView().showErrorNotification(
                ResManager.loadKDString("请上传数据文件后操作", "PersonStartImportPlugin_0",
                    "swc-hsas-formplugin"));
            return;
        }

        // 同一账套同一目标实体，不同用户可以同时引入
        boolean isDuplicateImport = isDuplicateImport(url);
        if (isDuplicateImport) {
            // Unlike the blank-path case, this throws, so the importing page is never opened.
            throw new KDBizException(
                ResManager.loadKDString("已有同样名称的文件正在导入中, 请查看引入结果查询",
                    "PersonStartImportPlugin_6", "swc-hsas-formplugin"));
        }
        Map<String, Object> transferData = getTransferData(url);
        IFormView formView = getView();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_person_importing");
        // The importing page replaces this dialog. Passing on the parent page id and close
        // callback lets the opener's callback run when the importing page closes.
        showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
        showParameter.setParentPageId(formView.getFormShowParameter().getParentPageId());
        showParameter.setCloseCallBack(formView.getFormShowParameter().getCloseCallBack());
        // setCustomParams loads the transfer map first, and hastaxfileperm is then added to it.
        showParameter.setCustomParams(transferData);
        showParameter.setCustomParam("hastaxfileperm",
            formView.getFormShowParameter().getCustomParam("hastaxfileperm"));
        // 传递具体参数数据
        formView.showForm(showParameter);
        // The child view can only be fetched by page id after showForm has run. sendFormAction
        // pushes the title change to the client.
        IFormView childView = getView().getView(showParameter.getPageId());
        String mainEntityId = (String)transferData.get("entityid");
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(mainEntityId);
        String mainEntityName = mainEntityType.getDisplayName().toString();
        Label lblTitle = childView.getControl("title");
        lblTitle.setText(mainEntityName);
        getView().sendFormAction(childView);
    }

    private Map<String, Object> getTransferData(String url) {
        // 获取传递参数
        Map<String, Object> importData = new HashMap<>();
        IFormView formView = this.getView();
        importData.put("entityid", formView.getFormShowParameter().getCustomParam("entityid"));
        importData.put("url", url);
        String importType = (String)this.getModel().getValue("importtype");
        // A blank type falls back to "new". The tax-file template always has "override" set at
        // creation.
        importData.put("type", StringUtils.isBlank(importType) ? "new" : importType);
        return importData;
    }

    @Override
    public void upload(final UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Only the first uploaded url is used, and an empty array does nothing.
        if (urls.length > 0) {
            IFormView view = this.getView();
            String url = (String)urls[0];

            // 同一账套同一目标实体，不同用户可以同时引入
            boolean isDuplicateImport = isDuplicateImport(url);
            if (isDuplicateImport) {
                throw new KDBizException(
                    ResManager.loadKDString("已有同样名称的文件正在导入中, 请查看引入结果查询",
                        "PersonStartImportPlugin_6", "swc-hsas-formplugin"));
            }
            FileService service = FileServiceFactory.getAttachmentFileService();
            boolean isSuccess = validateImportFile(view, service, url);
            // 上传成功的话上传区隐藏，文件区显示
            if (isSuccess) {
                view.setVisible(Boolean.TRUE, new String[]{"filepanel"});
                view.setVisible(Boolean.FALSE, new String[]{"uploadpanel"});
                // 设置文件名
                IDataModel model = this.getModel();
                // The file name is the part after the last '/', so "…/tmp/person.xlsx" gives
                // "person.xlsx". With no '/', lastIndexOf returns -1 and the whole url is kept.
                model.setValue("filename", url.substring(url.lastIndexOf('/') + 1));
                model.setValue("filepath", url);
            }
        }
    }

    /**
     * Returns false and shows a notification instead of throwing. KDException messages are shown
     * as they are, and any other failure gets the generic template-format message.
     */
    private boolean validateImportFile(IFormView view, FileService service, String url) {
        boolean isSuccess = true;
        try (InputStream in = service.getInputStream(url)) {
            // The flag is cleared first, so one left from an earlier upload cannot let this file
            // pass.
            new SWCPageCache(view).remove("startvalidate");
            // The handler runs for each row, but validateTheFirstLineImportFile acts only on row
            // 0.
            new ExcelReader().read(in, new SheetHandler() {
                @Override
                public void handleRow(final ParsedRow row) {
                    validateTheFirstLineImportFile(view, row);
                }
            });
            SWCPageCache pageCache = new SWCPageCache(view);
            Boolean startValidate = pageCache.get("startvalidate", Boolean.class);
            // A missing flag means row 0 was never handled, for example because the sheet is
            // empty.
            if (null == startValidate) {
                throw new KDBizException(ResManager.loadKDString("数据模板格式错误，请上传正确格式的数据模板",
                    "PersonStartImportPlugin_1", "swc-hsas-formplugin"));
            }
        } catch (KDException e) {
            view.showErrorNotification(e.getMessage());
            isSuccess = false;
        } catch (Throwable e) {
            view.showErrorNotification(ResManager.loadKDString("数据模板格式错误，请上传正确格式的数据模板",
                "PersonStartImportPlugin_1", "swc-hsas-formplugin"));
            isSuccess = false;
        }
        return isSuccess;
    }

    private void validateTheFirstLineImportFile(IFormView view, final SheetHandler.ParsedRow row) {
        if (row.getRowNum() == 0) {
            // The first cell must have the form "label # entityid". The part after " # " is
            // compared to the entity id without regard to case, so "Person # hsas_person" matches
            // "hsas_person". A cell with no " # " makes index 1 fail, and validateImportFile
            // reports that failure with the generic message.
            if (row.isEmpty() || !row.get(0).split(" # ")[1].equalsIgnoreCase(
                (String)view.getFormShowParameter().getCustomParam("entityid"))) {
                throw new KDBizException(ResManager.loadKDString("数据模板格式错误，请上传正确格式的数据模板",
                    "PersonStartImportPlugin_1", "swc-hsas-formplugin"));
            }
            SWCPageCache pageCache = new SWCPageCache(view);
            // This flag is the only signal validateImportFile has that row 0 matched.
            pageCache.put("startvalidate", Boolean.TRUE);
        }
    }

    // 同一账套同一目标实体同一文件不能重复引入
    private boolean isDuplicateImport(String url) {
        boolean isDuplicateImport = false;
        ISWCAppCache appCache = SWCAppCache.get("hsasimport");
        String entityId = (String)this.getView().getFormShowParameter().getCustomParam("entityid");
        String userId = RequestContext.get().getUserId();
        @SuppressWarnings("unchecked")
        final Set<String> fileNames = (Set<String>)appCache.get(userId, Set.class);
        if (null != fileNames
            && fileNames.contains(entityId + "_" + PersonImportHelper.getImportFileName(url))) {
            isDuplicateImport = true;
        }
        return isDuplicateImport;
    }

}
