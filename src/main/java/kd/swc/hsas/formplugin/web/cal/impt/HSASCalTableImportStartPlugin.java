/*
 * Runs the import start page for the hsas_caltablelist entity. Setup fills the key-field combo
 * from importable metadata fields. The download button builds an Excel template page by page on a
 * thread pool and publishes progress and the final file url through the page cache for a modal
 * progress form. The upload listener reads the chosen workbook and checks its identity row,
 * currency marker and column keys; only then does it store the file path. The OK button passes
 * that path to the importing form, which takes over this page's parent and close callback.
 */
package kd.swc.hsas.formplugin.web.cal.impt;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BillStatusField;
import kd.bos.metadata.entity.businessfield.ModifierField;
import kd.bos.metadata.entity.businessfield.PrintCountField;
import kd.bos.metadata.entity.businessfield.UserAvatarField;
import kd.bos.metadata.entity.commonfield.AttachmentCountField;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IconField;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.entity.commonfield.RadioGroupField;
import kd.swc.hsas.business.cal.export.SWCExportDataHelper;
import kd.swc.hsas.business.cal.helper.HSASCalListHelper;
import kd.swc.hsas.business.cal.service.HSASCalListService;
import kd.swc.hsas.common.constants.CalTableExportProgressConstants;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.SWCCurrencyType;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Serves as both the form plugin and the upload listener of the btnupload image control, so upload
 * events arrive in upload below.
 */
public class HSASCalTableImportStartPlugin extends AbstractFormPlugin implements UploadListener {

    private static final Log logger = LogFactory.getLog(HSASCalTableImportStartPlugin.class);
    /**
     * Zero-based sheet row where exported data begins. Rows 0 to 2 hold the template head, which
     * matches the upload check: the identity marker is read from row 0 and the column keys from
     * row 2.
     */
    private static final int TITLE_ROW_INDEX = 3;
    /**
     * Custom parameter key for the calculation task id, which is read on upload and forwarded to
     * the importing form.
     */
    private static final String TASK_ID = "taskId";
    private static final String BILLFORMID = "hsas_caltablelist";
    /**
     * Page cache key for export progress. It gets an initial value, then two-decimal percentages
     * while pages finish, then the final value in flushAll.
     */
    private static final String PROGRESS = "progress";

    @Override
    public void initialize() {
        // Without these registrations, click receives no events from the three buttons.
        addClickListeners("btnok", "btndownload", "btnresetfile");
        Image uploadButton = this.getControl("btnupload");
        uploadButton.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // In the start state only the upload panel is usable, and key fields stay disabled until
        // the import type moves away from "new".
        this.getView().setVisible(Boolean.FALSE, "filepanel");
        this.getView().setEnable(Boolean.FALSE, "keyfields");
        Label title = this.getControl("title");
        title.setText(ResManager.loadKDString("薪资核算列表", "HSASCalTableImportStartPlugin_0", "swc-hsas-formplugin", new Object[0]));
        EntityMetadata entityMetadata = ((EntityMetadata) MetadataDao
                .readRuntimeMeta(MetadataDao.getIdByNumber(BILLFORMID, MetaCategory.Entity), MetaCategory.Entity));
        List<EntityItem<?>> entityItems = entityMetadata.getItems();
        // Keeps only fields flagged importable, and drops status, check box, radio, modifier,
        // picture, avatar, icon, attachment and print count kinds.
        List<EntityItem<?>> newItems = entityItems.stream().filter(item -> {
            boolean valid = item instanceof Field;
            if (valid) {
                Field f = (Field) item;
                valid = f.getFeatures().isImportable() && !(f instanceof BillStatusField)
                        && !(f instanceof CheckBoxField) && !(f instanceof RadioField)
                        && !(f instanceof RadioGroupField) && !(f instanceof ModifierField)
                        && !(f instanceof PictureField) && !(f instanceof UserAvatarField) && !(f instanceof IconField)
                        && !(f instanceof AttachmentCountField) && !(f instanceof AttachmentField)
                        && !(f instanceof PrintCountField);
            }
            return valid;
        }).collect(Collectors.toList());
        MainEntityType entityType = (MainEntityType) EntityMetadataCache.getDataEntityType(BILLFORMID);
        ComboEdit comboedit = this.getControl("keyfields");
        List<ComboItem> items = new ArrayList<>();
        // Walks runtime properties rather than metadata items, so each combo entry carries the
        // property's display name and name; a date range field contributes both its start and end
        // properties through isPropertyImport.
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (isPropertyImport(newItems, property)) {
                items.add(new ComboItem(((DynamicProperty) property).getDisplayName(), property.getName()));
            }
        }
        // When nothing matches, the combo keeps whatever items it already had.
        if (!items.isEmpty()) {
            comboedit.setComboItems(items);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if ("importtype".equalsIgnoreCase(propertyName)) {
            // Key fields are disabled for "new" and enabled for any other import type, including a
            // null value.
            this.getView().setEnable(!"new".equalsIgnoreCase((String) e.getChangeSet()[0].getNewValue()), "keyfields");
        }
    }

    /**
     * Returns true when the property name equals an item key or, for date range items, either the
     * start or end date field key; an empty list gives false.
     */
    private boolean isPropertyImport(List<EntityItem<?>> newItems, IDataEntityProperty prop) {
        for (EntityItem<?> item : newItems) {
            if (item instanceof DateRangeField) {
                DateRangeField field = (DateRangeField) item;
                if (field.getStartDateFieldKey().equals(prop.getName())
                        || field.getEndDateFieldKey().equals(prop.getName())) {
                    return true;
                }
            }
            if (prop.getName().equals(item.getKey())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void click(EventObject evt) {
        switch (((Control) evt.getSource()).getKey()) {
            case "btnok":
                importData();
                break;
            case "btndownload":
                exportExcelTemplate();
                break;
            case "btnresetfile":
                // Clearing the stored name and path makes importData refuse a later OK until a new
                // file passes upload.
                this.getModel().setValue("filename", "");
                this.getModel().setValue("filepath", "");
                this.getView().setVisible(Boolean.FALSE, "filepanel");
                this.getView().setVisible(Boolean.TRUE, "uploadpanel");
                break;
            default:
        }
    }

    private void importData() {
        String url = (String) this.getModel().getValue("filepath");
        // A blank path means no upload has passed validation yet, so the user is told to upload
        // first.
        if (StringUtils.isBlank(url)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请上传数据文件后操作", "HSASCalTableImportStartPlugin_1", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        this.importData(url);
    }

    /**
     * Opens the importing form in place of this one. Because this view's parent page id and close
     * callback are passed along, that form reports back to whoever opened this page, not to this
     * page.
     */
    private void importData(String url) {
        IFormView view = this.getView();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_caltableimporting");
        showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
        Map<String, Object> params = new HashMap<>();
        params.put("BillFormId", BILLFORMID);
        params.put("BillFormName", ResManager.loadKDString("薪资核算列表", "HSASCalTableImportStartPlugin_0", "swc-hsas-formplugin", new Object[0]));
        params.put("Url", url);
        params.put("AppId", "hsas");
        params.put(TASK_ID, view.getFormShowParameter().getCustomParam(TASK_ID));
        showParameter.setCustomParams(params);
        showParameter.setParentPageId(view.getFormShowParameter().getParentPageId());
        showParameter.setCloseCallBack(view.getFormShowParameter().getCloseCallBack());
        view.showForm(showParameter);
    }

    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Only the first uploaded url is validated and kept; an empty upload does nothing.
        if (urls.length <= 0) {
            return;
        }
        final IFormView view = this.getView();
        String url = (String) urls[0];
        HSASCalListHelper helper = new HSASCalListHelper();
        final Map<String, String> fixColumnMap = helper.getFixColumnMap();
        Long calTaskId = (Long) view.getFormShowParameter().getCustomParam(TASK_ID);
        final String pageId = view.getFormShowParameter().getParentPageId();
        // Valid column keys come from two sources, the fixed columns and the grid items of the
        // task's parent page; a header key found in neither is refused.
        final Map<String, Map<String, Object>> gridItemInfo = helper.getGridItemInfo(calTaskId, pageId);
        // The anonymous handler cannot return values, so it records the reason here and stops
        // reading by throwing; the KDBizException catch then shows the first recorded entry.
        List<ErrorInfo> errorList = new ArrayList<>(1);
        FileService service = FileServiceFactory.getAttachmentFileService();
        try (InputStream inputStream = service.getInputStream(url)) {
            // Zero-based numbers of non-empty rows from index 2 on, header row included.
            final List<Integer> dataIndexes = new ArrayList<>(10);
            // One-based numbers of empty rows after the header, as shown to the user.
            final List<Integer> emptyIndexs = new ArrayList<>(10);
            new ExcelReader().read(inputStream, new SheetHandler() {
                @Override
                public void handleRow(SheetHandler.ParsedRow row) {
                    if (row.getRowNum() == 0) {
                        // Cell 0 of row 0 must look like "text#formId", with the part after the
                        // first '#' equal, ignoring case, to the BillFormId custom parameter. A
                        // missing cell or a cell without '#' fails the same way.
                        if (row.isEmpty() || row.get(0) == null || !row.get(0).contains("#")
                                || !row.get(0).split("#")[1].trim()
                                .equalsIgnoreCase(
                                        (String) view.getFormShowParameter().getCustomParam("BillFormId"))) {
                            String error = ResManager.loadKDString("数据模板格式错误，请上传正确格式的数据模板",
                                    "HSASCalTableImportStartPlugin_2", "swc-hsas-formplugin", new Object[0]);
                            String errorDetail = ResManager.loadKDString("第1行第1列引入标识不正确",
                                    "HSASCalTableImportStartPlugin_11", "swc-hsas-formplugin", new Object[0]);
                            ErrorInfo errorInfo = new ErrorInfo();
                            errorInfo.setError(error);
                            errorInfo.setErrorDetail(errorDetail);
                            errorList.add(errorInfo);
                            throw new KDBizException(error);
                        } else if (row.get(1) != null && row.get(1).contains("#")
                                && !row.get(1).split("#")[1].trim().equalsIgnoreCase(SWCCurrencyType.ORICURRENCY.getField())) {
                            // Reached when cell 1 carries a '#' whose trailing text differs from
                            // the original-currency field key, so templates downloaded in another
                            // currency mode are refused; a cell 1 without '#' skips this check.
                            String error = ResManager.loadKDString("数据模板格式错误，请上传正确格式的数据模板",
                                    "HSASCalTableImportStartPlugin_2", "swc-hsas-formplugin", new Object[0]);
                            String errorDetail = ResManager.loadKDString("只能按原币别引入数据，请切换到显示原币别模式下载引入模板重新重新上传",
                                    "HSASCalTableImportStartPlugin_5", "swc-hsas-formplugin", new Object[0]);
                            ErrorInfo errorInfo = new ErrorInfo();
                            errorInfo.setError(error);
                            errorInfo.setErrorDetail(errorDetail);
                            errorList.add(errorInfo);
                            throw new KDBizException(error);
                        }
                    } else if (row.getRowNum() > 1 && !row.isEmpty()) {
                        // Row 2 is the column-key row, so it is counted here too; validRowCount
                        // therefore needs at least one more non-empty row to exceed 1.
                        dataIndexes.add(row.getRowNum());
                    }

                    if (row.getRowNum() > 2 && row.isEmpty()) {
                        // For example, an empty rowNum 5 is stored as 6, the row number Excel
                        // shows.
                        emptyIndexs.add(row.getRowNum() + 1);
                    }

                    if (row.getRowNum() == 2) {
                        Map<Integer, String> rowData = row.getData();
                        boolean flag = true;
                        List<Integer> errorIndexs = null;

                        for (Map.Entry<Integer, String> entry : rowData.entrySet()) {
                            Integer key = entry.getKey();
                            String value = entry.getValue();
                            // The column key is the trimmed text after the last '#', e.g.
                            // "Name#empnumber" gives "empnumber"; a cell without '#' uses its
                            // whole trimmed text.
                            String columnNum = value.substring(value.lastIndexOf('#') + 1, value.length()).trim();
                            // A column fails when its key is empty or unknown to both maps.
                            // actiontype is the exception, since addSpecialColumn adds it to
                            // downloaded templates.
                            if ((SWCStringUtils.isEmpty(columnNum)
                                    || fixColumnMap.get(columnNum) == null && gridItemInfo.get(columnNum) == null)
                                    && !SWCStringUtils.equals(columnNum, "actiontype")) {
                                if (errorIndexs == null) {
                                    errorIndexs = new ArrayList<>();
                                }
                                errorIndexs.add(key);
                                flag = false;
                            }
                        }
                        if (!flag) {
                            String error = ResManager.loadKDString("数据模板格式错误，请上传正确格式的数据模板",
                                    "HSASCalTableImportStartPlugin_2", "swc-hsas-formplugin", new Object[0]);
                            StringBuilder errorBuilder = new StringBuilder();
                            for (Integer errorIndex : errorIndexs) {
                                String errorColumn = rowData.get(errorIndex);
                                // The row is fixed at 3, the one-based number of row index 2, and
                                // the column is the zero-based key plus one, so a bad key at index
                                // 4 reads as row 3 column 5. Details are joined with '、' and
                                // followed by one closing remark.
                                String errorDetail = String.format(ResManager.loadKDString("第%d行第%d列",
                                        "HSASCalTableImportStartPlugin_12", "swc-hsas-formplugin", new Object[0]), 3,
                                        errorIndex + 1) + errorColumn;
                                if (errorBuilder.length() > 0) {
                                    errorBuilder.append('、');
                                }
                                errorBuilder.append(errorDetail);
                            }
                            errorBuilder.append(ResManager.loadKDString("在核算大表中不存在，请删除",
                                    "HSASCalTableImportStartPlugin_13", "swc-hsas-formplugin", new Object[0]));
                            String errorDetail = errorBuilder.toString();
                            ErrorInfo errorInfo = new ErrorInfo();
                            errorInfo.setError(error);
                            errorInfo.setErrorDetail(errorDetail);
                            errorList.add(errorInfo);
                            throw new KDBizException(error);
                        }
                    }

                }
            });
            // At least the header row plus one data row is needed; otherwise the user is told no
            // valid data was found.
            int validRowCount = dataIndexes.size();
            if (validRowCount > 1) {
                // Walking backwards keeps removals from shifting indexes still to be compared.
                // Each index that directly follows its predecessor is dropped, leaving the first
                // row of every run.
                for (int i = validRowCount - 1; i > 0; --i) {
                    if (dataIndexes.get(i) - dataIndexes.get(i - 1) <= 1) {
                        dataIndexes.remove(i);
                    }
                }

                // Any empty row after the header blocks the upload, and all such rows are listed,
                // e.g. "5、9" once the trailing separator is cut.
                if (emptyIndexs.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (Integer i : emptyIndexs) {
                        sb.append(i).append('、');
                    }

                    // Drops the final '、'; the list is non-empty here, so the new length is never
                    // negative.
                    sb.setLength(sb.length() - 1);
                    view.showMessage(
                            ResManager.loadKDString("数据文件存在空白行", "HSASCalTableImportStartPlugin_6", "swc-hsas-formplugin",
                                    new Object[0]),
                            String.format(ResManager.loadKDString("请删除第%s行空白行后再试",
                                    "HSASCalTableImportStartPlugin_7", "swc-hsas-formplugin", new Object[0]), sb.toString()),
                            MessageTypes.Default);
                    return;
                }
            } else {
                view.showMessage(ResManager.loadKDString("未解析到有效数据", "HSASCalTableImportStartPlugin_8", "swc-hsas-formplugin", new Object[0]),
                        ResManager.loadKDString("请录入数据后再试", "HSASCalTableImportStartPlugin_9", "swc-hsas-formplugin", new Object[0]),
                        MessageTypes.Default);
                return;
            }
        } catch (KDBizException e) {
            // Validation failures arrive here with their details; a KDBizException thrown without
            // an errorList entry shows its own message.
            if (errorList.size() > 0) {
                ErrorInfo errorInfo = errorList.get(0);
                if (errorInfo.getErrorDetail() != null) {
                    view.showMessage(errorInfo.getError(), errorInfo.getErrorDetail(), MessageTypes.Default);
                } else {
                    view.showMessage(errorInfo.getError());
                }
            } else {
                view.showMessage(e.getMessage());
            }
            return;
        } catch (Throwable e) {
            // Any other failure, such as a stream or parse error, is shown as a failed upload with
            // the formatted exception.
            view.showMessage(ResManager.loadKDString("数据文件上传失败", "HSASCalTableImportStartPlugin_10", "swc-hsas-formplugin", new Object[0]),
                    ImportLogger.formatException(e), MessageTypes.Business);
            return;
        }

        // Reached only after every check passes: the file panel replaces the upload panel, and the
        // file name is the part of the url after the last '/'.
        view.setVisible(Boolean.TRUE, "filepanel");
        view.setVisible(Boolean.FALSE, "uploadpanel");
        IDataModel model = this.getModel();
        model.setValue("filename", url.substring(url.lastIndexOf('/') + 1));
        model.setValue("filepath", url);
    }

    /**
     * Carries a headline and an optional detail out of the row handler; when the detail is null,
     * only the headline is shown.
     */
    private static class ErrorInfo {
        private String error;
        private String errorDetail;

        public String getError() {
            return error;
        }

        public void setError(String error) {
            this.error = error;
        }

        public String getErrorDetail() {
            return errorDetail;
        }

        public void setErrorDetail(String errorDetail) {
            this.errorDetail = errorDetail;
        }
    }

    /**
     * Opens the modal progress form keyed by this page's id, and seeds PROGRESS before the form
     * shows.
     */
    private void openExportProgressBar(final String pageId, final int totalPages, final CountDownLatch countDownLatch) {
        final FormShowParameter para = new FormShowParameter();
        para.setFormId("hsas_caltableexportprog");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setCustomParam("pageId", pageId);
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        if (totalPages <= 0) {
            pageCache.put(PROGRESS, 0);
        } else {
            // This runs before any page finishes, so the latch count still equals totalPages and
            // the long division gives 0; with no pages the value is 0 as well.
            pageCache.put(PROGRESS, (totalPages - countDownLatch.getCount()) / totalPages);
        }
        pageCache.saveChanges();

        // Closing the progress form returns here with action id "openExportProgressBar";
        // closedCallBack below acts only on "5".
        final CloseCallBack closeCallBack = new CloseCallBack(this, "openExportProgressBar");
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }

    /**
     * Builds the template in the background. An outer pool task writes the head, submits one task
     * per page of ids, waits on the latch and then calls flushAll, while the click returns as soon
     * as the progress form opens.
     */
    private void exportExcelTemplate() {
        final Boolean isShowCurrency = (Boolean) this.getView().getFormShowParameter().getCustomParam("isShowCurrency");
        final int currencyType = (int) this.getView().getFormShowParameter().getCustomParam("currencyType");
        final String taskName = (String) this.getView().getFormShowParameter().getCustomParam("taskName");
        final Map<String, Map<String, Object>> gridItemInfo = (Map<String, Map<String, Object>>) this.getView()
                .getFormShowParameter().getCustomParam("gridItemInfo");
        final String pageKey = (String) this.getView().getFormShowParameter().getCustomParam("pageKey");
        final String pageName = (String) this.getView().getFormShowParameter().getCustomParam("pageName");
        final String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        final Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskId");
        final HSASCalListService service = new HSASCalListService();
        Map<String, String> commonHeaders = service.getExportHeaders(taskId, parentPageId, true);
        // salarystatus is left out of the template columns, and actiontype is added after
        // prorationtask.
        commonHeaders.remove("salarystatus");
        final Map<String, String> headers = addSpecialColumn(commonHeaders);
        // The ids to export are read from the parent view's page cache under importDataIds.
        final List<Long> idList = (List<Long>) new SWCPageCache(this.getView().getParentView())
                .get("importDataIds", List.class);
        final RequestContext ctx = RequestContext.get();
        // Pages are rounded up: 1200 ids with a page size of 500 give 3 pages and a latch of 3. No
        // ids give 0 pages, so await returns at once and flushAll writes a head-only file.
        final int totalPages = (int) Math
                .ceil(idList.size() * 1.0 / CalTableExportProgressConstants.PAGE_SIZE.intValue());
        final CountDownLatch countDownLatch = new CountDownLatch(totalPages);
        String pageId = this.getView().getPageId();
        openExportProgressBar(pageId, totalPages, countDownLatch);

        CalTableExportProgressConstants.EXPORT_EXCEL_POOL.submit(() -> {
            try (SXSSFWorkbook wb = new SXSSFWorkbook(CalTableExportProgressConstants.ROW_ACCESS_WINDOWS_SIZE)) {
                // Pool threads do not carry the caller's request context, so each task installs
                // the captured one before calling services.
                RequestContext.copyAndSet(ctx);
                StopWatch stopWatch = new StopWatch();
                stopWatch.start();
                logger.info(String.format("starting export data: %s", stopWatch.toString()));
                LocalDate now = LocalDate.now();
                String date = String.format("%02d", now.getMonthValue()) + String.format("%02d", now.getDayOfMonth());
                SXSSFSheet sheet = wb.createSheet();
                // keep all rows in memory so pages can be written in any order
                sheet.setRandomAccessWindowSize(-1);
                String fileName = String.format(ResManager.loadKDString("薪资核算列表引入模板_%s_%s",
                        "HSASCalTableImportStartPlugin_3", "swc-hsas-formplugin", new Object[0]), taskName, date);
                wb.setSheetName(0, fileName);
                // The head written here fills the rows above TITLE_ROW_INDEX.
                SWCExportDataHelper.write2ExportHead(sheet, pageKey, pageName, headers, gridItemInfo, currencyType,
                        true);
                // POI streaming sheets do not support concurrent writes, so page tasks fetch data
                // in parallel but write rows one at a time under this lock.
                Lock lock = new ReentrantLock();
                for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
                    final int currentPage = pageIndex;
                    // Each page task writes to its own row range, so completion order does not
                    // matter; the fully in-memory window set above lets pages be written out of
                    // order.
                    CalTableExportProgressConstants.EXPORT_EXCEL_POOL.submit(() -> {
                        RequestContext.copyAndSet(ctx);
                        // Both bounds are clamped to the list size, so the last page may be short:
                        // with size 500, page 2 of 1200 ids covers 1000 to 1200.
                        int fromIndex = Math.min(currentPage * CalTableExportProgressConstants.PAGE_SIZE.intValue(),
                                idList.size());
                        int toIndex = Math.min(fromIndex + CalTableExportProgressConstants.PAGE_SIZE.intValue(),
                                idList.size());
                        // ImmutableList.copyOf copies the slice, so the batch no longer depends on
                        // idList.
                        List<Long> batchList = ImmutableList.copyOf(idList.subList(fromIndex, toIndex));
                        List<Map<String, Object>> data = new ArrayList<>(0);
                        try {
                            // A failed fetch is logged and the page writes an empty list, so the
                            // export still completes.
                            data = service.getExportData(taskId, parentPageId, currencyType, batchList);
                        } catch (Exception ex) {
                            logger.error(ex);
                        }
                        lock.lock();
                        try {
                            // Page p starts at p times the page size plus 3, so page 0 begins
                            // right under the head.
                            SWCExportDataHelper.write2ExportContent(sheet,
                                    currentPage * CalTableExportProgressConstants.PAGE_SIZE.intValue() + TITLE_ROW_INDEX,
                                    pageKey, pageName, data, headers, gridItemInfo, isShowCurrency, currencyType, true);
                        } catch (Exception ex) {
                            logger.error(ex);
                        } finally {
                            // Unlocking and counting down in finally means a failed write never
                            // leaves the lock held or the latch short of zero.
                            lock.unlock();
                            countDownLatch.countDown();
                            SWCPageCache pageCache = new SWCPageCache(this.getView());
                            // Progress below 100 is stored with two decimals, e.g. 1 of 3 pages
                            // gives 33.33. The 100 value is left to flushAll, so the url and the
                            // final progress are saved together.
                            double percent = (totalPages - countDownLatch.getCount()) * 100.0 / totalPages;
                            if (percent < 100) {
                                pageCache.put(PROGRESS, BigDecimal.valueOf(percent)
                                        .setScale(2, RoundingMode.HALF_EVEN).doubleValue());
                                pageCache.saveChanges();
                            }
                        }
                    });
                }
                // The file is written only when all pages finish within 120 minutes; on timeout
                // just the log line follows.
                if (countDownLatch.await(120L, TimeUnit.MINUTES)) {
                    flushAll(headers, sheet, fileName, totalPages, stopWatch, countDownLatch);
                }
                logger.info(String.format("ending export data: %s,countdown: %d", stopWatch.toString(),
                        countDownLatch.getCount()));
            } catch (Exception e) {
                // Errors in the outer task are logged and reported on this view.
                logger.error(e.getMessage());
                this.getView().showErrorNotification(
                        ResManager.loadKDString("引入失败", "HSASCalTableImportStartPlugin_4",
                                "swc-hsas-formplugin", new Object[0]) + e.getMessage());
            }
        });
    }

    /**
     * Copies the headers in order into a LinkedHashMap and inserts actiontype right after
     * prorationtask; if prorationtask is absent, no actiontype column appears.
     */
    private Map<String, String> addSpecialColumn(Map<String, String> commonHeaders) {
        Map<String, String> headers = new LinkedHashMap<>(commonHeaders.size() + 1);
        for (Map.Entry<String, String> entry : commonHeaders.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            headers.put(key, value);
            if (key.equals("prorationtask")) {
                headers.put("actiontype",
                        ResManager.loadKDString("操作类型", "HSASCalTableImportStartPlugin_14", "swc-hsas-formplugin", new Object[0]));
            }
        }
        return headers;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // For action id "5" this page closes and the parent view is refreshed; sendFormAction
        // pushes the parent's pending changes to the client.
        if ("5".equals(actionId)) {
            this.getView().close();
            this.getView().getParentView().updateView();
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    /**
     * Completes the export after the latch reaches zero: it widens the head columns, writes the
     * workbook to a file and publishes its url.
     */
    private void flushAll(Map<String, String> headers, SXSSFSheet sheet, String fileName, int totalPages,
            StopWatch stopWatch, CountDownLatch countDownLatch) throws IOException {
        List<Map<String, String>> headList = SWCExportDataHelper.HeadMapToListMap(headers);
        // Each column that has a head entry is set to four times its current width.
        for (int i = 0; i < headList.size(); i++) {
            int columnWidth = sheet.getColumnWidth(i);
            sheet.setColumnWidth(i, 4 * columnWidth);
        }

        String url = SWCExportDataHelper.writeFile(sheet.getWorkbook(), fileName);
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        Double percent;
        // Zero pages count as complete; otherwise the percent comes from the latch and is 100
        // after a full await.
        if (totalPages <= 0) {
            percent = 100D;
        } else {
            percent = (totalPages - countDownLatch.getCount()) * 100.0 / totalPages;
        }
        // The url and PROGRESS are stored only at 100 or more.
        if (percent.intValue() >= 100) {
            pageCache.put("url", url);
            pageCache.put(PROGRESS, percent);
            pageCache.saveChanges();
        }
        stopWatch.stop();
        logger.info(String.format("ending export data: %s,countdown: %d", stopWatch.toString(),
                countDownLatch.getCount()));
    }

}
