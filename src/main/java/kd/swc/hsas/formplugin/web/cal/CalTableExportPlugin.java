/*
 * Exports the payroll calculation list to an Excel workbook when the successful "donothing_export"
 * operation fires. If the user selected rows, only those top-level rows are exported; otherwise
 * every record matching the list filters is exported. Both paths split the rows into pages and
 * open a modal progress form. A background task on EXPORT_EXCEL_POOL then submits one task per
 * page. Each page task queries its rows in parallel, writes them into a shared streaming sheet
 * under a lock, counts down a shared latch and stores the progress in the page cache. Once the
 * latch reaches zero, flushAll writes the file and stores its url alongside the final progress.
 */
package kd.swc.hsas.formplugin.web.cal;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.export.SWCExportDataHelper;
import kd.swc.hsas.business.cal.helper.HSASCalListHelper;
import kd.swc.hsas.business.cal.service.HSASCalListService;
import kd.swc.hsas.common.constants.CalTableExportProgressConstants;
import kd.swc.hsas.formplugin.web.dto.CalTableExportDto;
import kd.swc.hsbp.common.cache.SWCPageCache;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 薪酬核算列表引出功能，包括引出全部数据、引出选中数据，引出在线程池中异步执行
 *
 */
public class CalTableExportPlugin extends AbstractHSASCalTableListBasePlugin {

    /**
     * Data rows start one row below the header row written by write2ExportHead, so each page's
     * first row is shifted by this offset.
     */
    private static final int TITLE_ROW_INDEX = 1;

    private static final String MODULE_NAME = "swc-hsas-formplugin";

    /**
     * Page cache key for the export percentage; flushAll also stores the finished file's link
     * under "url" in the same cache.
     */
    private static final String PROGRESS = "progress";

    /**
     * Only a successful "donothing_export" starts an export; a null operation result is ignored
     * for every operation key.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String opKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if (operationResult == null) {
            return;
        }
        if (operationResult.isSuccess() && "donothing_export".equals(opKey)) {
            this.doExport();
        }
    }

    private void doExport() {
        HSASCalListService service = new HSASCalListService();
        HSASCalListHelper helper = new HSASCalListHelper();
        EntryGrid grid = this.getControl("entryentity");
        Long calTaskId = getCalTaskId();
        String pageId = getView().getPageId();
        int[] selectRows = grid.getSelectRows();
        // Selected grid indices are first reduced to top-level rows by dealSelectRows.
        if (Objects.nonNull(selectRows) && selectRows.length > 0) {
            selectRows = this.dealSelectRows(selectRows);
        }
        QFilter[] filters = this.getQueryFilters();
        // 汇率类型
        int currencyType = service.getCurrencyType(calTaskId, getView());
        // 是否显示原币
        Boolean isShowCurrency = service.isShowCurrency(calTaskId, getView());
        // 薪酬核算列表动态列项信息
        Map<String, Map<String, Object>> gridItemInfo = helper.getGridItemInfo(calTaskId, pageId);
        Map<String, String> headers = service.getExportHeaders(calTaskId, pageId, false);
        CalTableExportDto.Builder builder = new CalTableExportDto.Builder();
        builder.setService(service).setHelper(helper).setCalTaskId(calTaskId).setPageId(pageId).setSelectRows(selectRows)
                .setFilters(filters).setCurrencyType(currencyType).setShowCurrency(isShowCurrency)
                .setGridItemInfo(gridItemInfo).setHeaders(headers);
        // Checked again after filtering: if dealSelectRows left no rows, the export falls through
        // to doExportAll, which passes the empty array on to getExportData.
        if (Objects.nonNull(selectRows) && selectRows.length > 0) {
            this.doExportSelected(builder);
        } else {
            this.doExportAll(builder);
        }
    }

    /**
     * 行号转换处理
     */
    private int[] dealSelectRows(int[] selectRows) {
        HSASCalListService service = new HSASCalListService();
        // 主键-id
        Map<String, String> calIdMap = service.getCalIdMap(getView().getPageId());
        // 分层级pid+对应的id
        Map<String, List<String>> pidAndCalIdsMap = service.getPidAndCalIdsMap(getView().getPageId());
        // Keeps only selected indices whose id appears under parent "0". For example, rows [0,1,2]
        // mapping to ids a,b,c with parent "0" holding [a,c] give [0,2]. Without a "0" list, the
        // selection is returned unchanged.
        if (null != pidAndCalIdsMap && !CollectionUtils.isEmpty(pidAndCalIdsMap.get("0"))){
            List<String> pidList = pidAndCalIdsMap.get("0");
            List<Integer> indexList = new ArrayList<>(selectRows.length);
            for (int i = 0; i < selectRows.length; i++) {
                String id = calIdMap.get(selectRows[i] + "");
                if (id != null && pidList.contains(id)){
                    indexList.add(selectRows[i]);
                }
            }
            int[] rows = new int[indexList.size()];
            int tempIndex = 0;
            for (Integer index : indexList) {
                rows[tempIndex] = index;
                tempIndex++;
            }
            return rows;
        }
        return selectRows;
    }

    /**
     * 初始化导出进度条
     */
    private void openExportProgressBar(int totalPages, CountDownLatch countDownLatch) {
        String pageId = this.getView().getPageId();
        FormShowParameter para = new FormShowParameter();
        para.setFormId("hsas_caltableexportprog");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setCustomParam("pageId", pageId);
        SWCPageCache pageCache = new SWCPageCache(getView());
        if (totalPages <= 0){
            // 进度为0，为了上端进度条初始化进度
            pageCache.put(PROGRESS,0);
        }else {
            // Called before any page task runs, so the latch count still equals totalPages and the
            // stored progress is 0.
            pageCache.put(PROGRESS, (totalPages - countDownLatch.getCount()) / totalPages);
        }
        pageCache.saveChanges();
        // The callback is registered under the action id "openExportProgressBar" for when the
        // progress form closes.
        CloseCallBack closeCallBack = new CloseCallBack(this, "openExportProgressBar");
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }

    private void doExportAll(CalTableExportDto.Builder builder) {
        CalTableExportDto dto = builder.build();
        HSASCalListService service = dto.getService();
        HSASCalListHelper helper = dto.getHelper();
        Long calTaskId = dto.getCalTaskId();
        String pageId = dto.getPageId();
        int[] selectRows = dto.getSelectRows();
        QFilter[] filters = dto.getFilters();
        // 汇率类型
        int currencyType = dto.getCurrencyType();
        // 是否显示原币
        Boolean isShowCurrency = dto.getShowCurrency();
        // 薪酬核算列表动态列项信息
        Map<String, Map<String, Object>> gridItemInfo = dto.getGridItemInfo();
        Map<String, String> headers = dto.getHeaders();
        // 分页
        int totalElements = ORM.create().count("BusinessDataServiceHelper.load",
                "hsas_caltable", filters);
        int totalPages =
                (int) Math.ceil(totalElements * 1.0 / CalTableExportProgressConstants.PAGE_SIZE);
        CountDownLatch countDownLatch = new CountDownLatch(totalPages);
        this.openExportProgressBar(totalPages, countDownLatch);
        // 初始化文件名称
        DynamicObject taskInfo = helper.getTaskInfo(calTaskId);
        LocalDate now = LocalDate.now();
        String date =
                String.format("%02d", now.getMonthValue()) + String.format("%02d", now.getDayOfMonth());
        // 薪资核算列表引出_{核算任务名称}_{当前月日}
        String fileName = String.format(
                ResManager.loadKDString("薪资核算列表引出_%s_%s", "HSASCalTableList_70", MODULE_NAME, new Object[] {}),
                taskInfo.getString("name"), date);
        // 主键-id
        Map<String, String> calIdMap = service.getCalIdMap(pageId);
        // 获取上下文
        RequestContext ctx = RequestContext.get();
        // Pool threads do not inherit the caller's request context, so it is captured here and
        // re-applied with copyAndSet in every submitted task.
        CalTableExportProgressConstants.EXPORT_EXCEL_POOL.submit(() -> {
            RequestContext.copyAndSet(ctx);
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();
            logger.info(String.format("starting export data: %s", stopWatch.toString()));
            try (final SXSSFWorkbook wb = new SXSSFWorkbook(CalTableExportProgressConstants.ROW_ACCESS_WINDOWS_SIZE);) {
                final SXSSFSheet sheet = wb.createSheet();
                // A window of -1 keeps every row in memory. Pages that finish out of order can
                // therefore still create rows above rows already written.
                sheet.setRandomAccessWindowSize(-1);
                wb.setSheetName(0, fileName);
                SWCExportDataHelper.write2ExportHead(sheet, null, null, headers, gridItemInfo, currencyType, false);
                Lock lock = new ReentrantLock();
                AtomicReference<Exception> failed = new AtomicReference<>();
                for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
                    // lambda中需使用effectively final的局部变量
                    int currentPage = pageIndex;
                    // Querying happens outside the lock so pages load in parallel; only the sheet
                    // write is serialized.
                    CalTableExportProgressConstants.EXPORT_EXCEL_POOL.submit(() -> {
                        RequestContext.copyAndSet(ctx);
                        List<Map<String, Object>> data;
                        try {
                            data = service.getExportData(selectRows, filters, currencyType,
                                    gridItemInfo, calIdMap, currentPage, CalTableExportProgressConstants.PAGE_SIZE);
                        } catch (Exception queryEx) {
                            logger.error(queryEx);
                            failed.compareAndSet(null, queryEx);
                            // A failed query still counts down, so the await below is not left
                            // waiting for this page. The first failure is kept in failed and
                            // rethrown after all pages finish.
                            countDownLatch.countDown();
                            return;
                        }
                        lock.lock();
                        try {
                            // 写入xlsx
                            SWCExportDataHelper.write2ExportContent(sheet,
                                    currentPage * CalTableExportProgressConstants.PAGE_SIZE + TITLE_ROW_INDEX, null, null,
                                    data, headers, gridItemInfo, isShowCurrency, currencyType, false);
                        } catch (Exception writeEx) {
                            // A failed write is logged and marks the export as failed. The page
                            // still counts down.
                            logger.error(writeEx);
                            failed.compareAndSet(null, writeEx);
                        } finally {
                            // 释放锁
                            lock.unlock();
                            // 计数器减1
                            countDownLatch.countDown();
                            SWCPageCache pageCache = new SWCPageCache(getView());
                            // Only values below 100 are stored here. The 100% value is written by
                            // flushAll together with the url, so the progress form never sees
                            // completion before the file exists.
                            double percent = (totalPages - countDownLatch.getCount()) * 100.0/ totalPages;
                            if (percent < 100){
                                pageCache.put(PROGRESS, BigDecimal.valueOf(percent).setScale(2, RoundingMode.HALF_EVEN).doubleValue());
                                pageCache.saveChanges();
                            }
                        }
                    });
                }
                // If 120 minutes pass before every page counts down, await returns false: nothing
                // is flushed and no notification is shown.
                if (countDownLatch.await(120, TimeUnit.MINUTES)) {
                    if (failed.get() != null) {
                        // Rethrown into the outer catch, which logs it and shows an error
                        // notification with the exception message.
                        throw failed.get();
                    }
                    flushAll(headers, sheet, fileName, totalPages, stopWatch, countDownLatch);
                }
            } catch (Exception ex) {
                // Also covers failures in workbook creation, header writing and flushAll.
                logger.error(ex);
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("引入失败", "HSASCalTableImportStartPlugin_4", MODULE_NAME, new Object[] {})
                                + ex.getMessage());
            }
        });
    }

    /**
     * Runs only after every page has counted down, so the sheet is complete when it is widened and
     * written.
     */
    private void flushAll(Map<String, String> headers, SXSSFSheet sheet, String fileName, int totalPages,
                          StopWatch stopWatch, CountDownLatch countDownLatch) throws IOException {
        List<Map<String, String>> headList = SWCExportDataHelper.HeadMapToListMap(headers);
        // 设置列宽
        for (int i = 0; i < headList.size(); i++) {
            int columnWidth = sheet.getColumnWidth(i);
            // Each header column is widened to four times its current width. The loop runs over
            // the header count, not the data columns.
            sheet.setColumnWidth(i, columnWidth * 4);
        }
        String url = SWCExportDataHelper.writeFile(sheet.getWorkbook(), fileName);
        SWCPageCache pageCache = new SWCPageCache(getView());
        Double percent;
        // Zero pages means nothing was exported, which counts as complete. The division below
        // would otherwise divide by zero.
        if (totalPages <= 0){
            percent = 100.0;
        }else {
            percent = (totalPages - countDownLatch.getCount()) * 100.0 / totalPages;
        }
        // Because the latch is already at zero when this is called, percent is 100. The url and
        // final progress are stored in one saveChanges.
        if (percent.intValue() >= 100){
            pageCache.put("url", url);
            pageCache.put(PROGRESS, percent);
            pageCache.saveChanges();
        }
        stopWatch.stop();
        logger.info(String.format("ending export data: %s,countdown: %d", stopWatch.toString(),
                countDownLatch.getCount()));
    }

    private void manageSelected(CalTableExportDto dto) {
        // 获取上下文
        RequestContext ctx = dto.getCtx();
        QFilter[] filters = dto.getFilters();
        // 汇率类型
        int currencyType = dto.getCurrencyType();
        // 是否显示原币
        Boolean isShowCurrency = dto.getShowCurrency();
        // 薪酬核算列表动态列项信息
        Map<String, Map<String, Object>> gridItemInfo = dto.getGridItemInfo();
        Map<String, String> headers = dto.getHeaders();
        DynamicObject taskInfo = dto.getTaskInfo();
        // All of these were filled into the builder by doExportSelected on the pool thread just
        // before this call.
        int totalPages = dto.getTotalPages();
        HSASCalListService service = dto.getService();
        List<Integer> selectList = dto.getSelectList();
        CountDownLatch countDownLatch = dto.getCountDownLatch();
        Map<String, String> calIdMap = dto.getCalIdMap();
        try (final SXSSFWorkbook wb = new SXSSFWorkbook(CalTableExportProgressConstants.ROW_ACCESS_WINDOWS_SIZE);) {
            // 自动刷新缓存大小
            final int RANDOM_SEEK = -1;
            // Runs on a pool thread, so the captured request context is applied before any service
            // call.
            RequestContext.copyAndSet(ctx);
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();
            logger.info(String.format("starting export data: %s", stopWatch.toString()));
            // 初始化文件名称
            LocalDate now = LocalDate.now();
            String date =
                    String.format("%02d", now.getMonthValue()) + String.format("%02d", now.getDayOfMonth());
            final SXSSFSheet sheet = wb.createSheet();
            // 自动刷新,防止内存占用过大
            sheet.setRandomAccessWindowSize(RANDOM_SEEK);
            // 薪资核算列表引出_{核算任务名称}_{当前月日}
            String fileName = String.format(ResManager.loadKDString("薪资核算列表引出_%s_%s", "HSASCalTableList_70", MODULE_NAME, new Object[] {}),
                    taskInfo.getString("name"), date);
            wb.setSheetName(0, fileName);
            SWCExportDataHelper.write2ExportHead(sheet, null, null, headers, gridItemInfo, currencyType, false);
            Lock lock = new ReentrantLock();
            AtomicReference<Exception> failed = new AtomicReference<>();
            for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
                int currentPage = pageIndex;
                CalTableExportProgressConstants.EXPORT_EXCEL_POOL.submit(() -> {
                    RequestContext.copyAndSet(ctx);
                    // Both bounds are clamped to the selection size. For example, 5 selected rows
                    // with a page size of 2 give batches [0,2), [2,4) and [4,5).
                    int fromIndex = Math.min(currentPage * CalTableExportProgressConstants.PAGE_SIZE, selectList.size());
                    int toIndex =
                            Math.min(fromIndex + CalTableExportProgressConstants.PAGE_SIZE, selectList.size());
                    // The batch is copied so each task keeps its own rows independent of the
                    // shared selectList.
                    List<Integer> batchList = ImmutableList.copyOf(selectList.subList(fromIndex, toIndex));
                    List<Map<String, Object>> data = Lists.newArrayList();
                    // An empty batch skips the query but still reaches the finally block, so its
                    // page is counted down.
                    if (CollectionUtils.isNotEmpty(batchList)){
                        int[] rows = batchList.stream().mapToInt(v -> v).toArray();
                        try {
                            data = service.getExportData(rows, filters, currencyType,
                                    gridItemInfo, calIdMap, currentPage, CalTableExportProgressConstants.PAGE_SIZE);
                        } catch (Exception queryEx) {
                            logger.error(queryEx);
                            failed.compareAndSet(null, queryEx);
                            countDownLatch.countDown();
                            return;
                        }
                    }
                    // The lock is taken even for empty batches, keeping a single path to the
                    // countdown and progress update in finally.
                    lock.lock();
                    try {
                        // 写入xlsx
                        if (CollectionUtils.isNotEmpty(batchList)){
                            SWCExportDataHelper.write2ExportContent(sheet,
                                    currentPage * CalTableExportProgressConstants.PAGE_SIZE + TITLE_ROW_INDEX, null, null,
                                    data, headers, gridItemInfo, isShowCurrency, currencyType, false);
                        }
                    } catch (Exception writeEx) {
                        logger.error(writeEx);
                        failed.compareAndSet(null, writeEx);
                    } finally {
                        // 释放锁
                        lock.unlock();
                        countDownLatch.countDown();
                        SWCPageCache pageCache = new SWCPageCache(getView());
                        // Same progress rule as in doExportAll: values under 100 are saved here,
                        // and 100 is left to flushAll.
                        double percent = (totalPages - countDownLatch.getCount()) * 100.0/ totalPages;
                        if (percent < 100){
                            pageCache.put(PROGRESS, BigDecimal.valueOf(percent).setScale(2, RoundingMode.HALF_EVEN).doubleValue());
                            pageCache.saveChanges();
                        }
                    }
                });
            }
            if (countDownLatch.await(120, TimeUnit.MINUTES)) {
                if (failed.get() != null) {
                    throw failed.get();
                }
                flushAll(headers, sheet, fileName, totalPages, stopWatch, countDownLatch);
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage());
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("引入失败", "HSASCalTableImportStartPlugin_4", MODULE_NAME, new Object[] {})
                            + ex.getMessage());
        }
    }


    /**
     * Prepares the paging state on the calling thread, including the progress form, which must be
     * shown from the view's thread. The workbook work is handed to manageSelected in the pool.
     */
    private void doExportSelected(CalTableExportDto.Builder builder) {
        CalTableExportDto dto = builder.build();
        HSASCalListService service = dto.getService();
        HSASCalListHelper helper = dto.getHelper();
        Long calTaskId = dto.getCalTaskId();
        String pageId = dto.getPageId();
        int[] selectRows = dto.getSelectRows();
        // 获取上下文
        RequestContext ctx = RequestContext.get();
        // 分页
        List<Integer> selectList = Arrays.stream(selectRows).boxed().collect(Collectors.toList());
        // One page per PAGE_SIZE selected rows, rounded up; the latch starts at this count and
        // each page task decrements it once.
        int totalPages =
                (int)Math.ceil(selectList.size()* 1.0 / CalTableExportProgressConstants.PAGE_SIZE);
        CountDownLatch countDownLatch = new CountDownLatch(totalPages);
        // 打开进度条
        this.openExportProgressBar(totalPages, countDownLatch);
        // 核算任务信息，用于生成文件名称
        DynamicObject taskInfo = helper.getTaskInfo(calTaskId);
        // 主键-id
        Map<String, String> calIdMap = service.getCalIdMap(pageId);
        CalTableExportProgressConstants.EXPORT_EXCEL_POOL.submit(() -> {
            // The builder is completed inside the pool task, adding the context, task info, latch
            // and paging data that manageSelected reads from the dto.
            builder.setCtx(ctx);
            builder.setTaskInfo(taskInfo);
            builder.setCountDownLatch(countDownLatch);
            builder.setSelectList(selectList);
            builder.setCalIdMap(calIdMap);
            builder.setTotalPages(totalPages);
            this.manageSelected(builder.build());
        });
    }

}
