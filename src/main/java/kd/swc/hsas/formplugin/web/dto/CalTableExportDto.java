/*
 * Gathers the inputs of one calculation-list export into a single object so they travel as one
 * argument. A CalTableExportDto is filled only through its nested Builder, because the outer class
 * has no setters and build() copies each builder field into a new instance. The dto's fields are
 * therefore fixed once built, but arrays, lists, maps and the latch are shared by reference with
 * the builder and whoever passed them in. Fields never set keep Java defaults: null for references
 * and 0 for currencyType and totalPages.
 */
package kd.swc.hsas.formplugin.web.dto;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.HSASCalListHelper;
import kd.swc.hsas.business.cal.service.HSASCalListService;

/**
 * What one export of the calculation list works with: the list's service and helper, the task, the rows
 * (selected grid rows or the list filters), the currency settings, the columns, and the run state of the
 * export (context, task info, page count and latch).
 */
public class CalTableExportDto {
    private HSASCalListService service;
    private HSASCalListHelper helper;
    private Long calTaskId;
    private String pageId;
    /**
     * Both selectRows and filters are stored exactly as handed to the builder; neither is
     * required, and nothing here checks that one of them is set.
     */
    private int[] selectRows;
    private QFilter[] filters;
    /**
     * A primitive, so a currencyType that was never set reads as 0 and cannot be told apart from
     * an explicit 0.
     */
    private int currencyType;
    /**
     * Boxed, so it stays null when setShowCurrency was never called; a caller unboxing it to
     * boolean must handle that null.
     */
    private Boolean showCurrency;
    private Map<String, Map<String, Object>> gridItemInfo;
    private Map<String, String> headers;
    private RequestContext ctx;
    private DynamicObject taskInfo;
    /**
     * Held as given: this class neither creates the latch nor counts it down.
     */
    private CountDownLatch countDownLatch;
    private List<Integer> selectList;
    private Map<String, String> calIdMap;
    /**
     * Stays 0 when setTotalPages is not called.
     */
    private int totalPages;

    public HSASCalListService getService() {
        return service;
    }

    public HSASCalListHelper getHelper() {
        return helper;
    }

    public Long getCalTaskId() {
        return calTaskId;
    }

    public String getPageId() {
        return pageId;
    }

    /**
     * Returns the array held by the dto, not a copy, so writes into it are seen by every holder of
     * this dto.
     */
    public int[] getSelectRows() {
        return selectRows;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public int getCurrencyType() {
        return currencyType;
    }

    public Boolean getShowCurrency() {
        return showCurrency;
    }

    public Map<String, Map<String, Object>> getGridItemInfo() {
        return gridItemInfo;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public RequestContext getCtx() {
        return ctx;
    }

    public DynamicObject getTaskInfo() {
        return taskInfo;
    }

    public CountDownLatch getCountDownLatch() {
        return countDownLatch;
    }

    public List<Integer> getSelectList() {
        return selectList;
    }

    public Map<String, String> getCalIdMap() {
        return calIdMap;
    }

    public int getTotalPages() {
        return totalPages;
    }

    /** Collects the values step by step; build() hands out a dto with the values set so far. */
    public static class Builder {
        /**
         * The builder's fields mirror the dto's one for one and start at the same Java defaults;
         * build() reads every one of them.
         */
        private HSASCalListService service;
        private HSASCalListHelper helper;
        private Long calTaskId;
        private String pageId;
        private int[] selectRows;
        private QFilter[] filters;
        private int currencyType;
        private Boolean showCurrency;
        private Map<String, Map<String, Object>> gridItemInfo;
        private Map<String, String> headers;
        private RequestContext ctx;
        private DynamicObject taskInfo;
        private CountDownLatch countDownLatch;
        private List<Integer> selectList;
        private Map<String, String> calIdMap;
        private int totalPages;

        /**
         * Each setter stores its argument unchecked, null included, and returns this builder so
         * calls can be chained. Calling a setter again overwrites the earlier value.
         */
        public Builder setService(HSASCalListService service) {
            this.service = service;
            return this;
        }

        public Builder setHelper(HSASCalListHelper helper) {
            this.helper = helper;
            return this;
        }

        public Builder setCalTaskId(Long calTaskId) {
            this.calTaskId = calTaskId;
            return this;
        }

        public Builder setPageId(String pageId) {
            this.pageId = pageId;
            return this;
        }

        public Builder setSelectRows(int[] selectRows) {
            this.selectRows = selectRows;
            return this;
        }

        public Builder setFilters(QFilter[] filters) {
            this.filters = filters;
            return this;
        }

        public Builder setCurrencyType(int currencyType) {
            this.currencyType = currencyType;
            return this;
        }

        public Builder setShowCurrency(Boolean showCurrency) {
            this.showCurrency = showCurrency;
            return this;
        }

        public Builder setGridItemInfo(Map<String, Map<String, Object>> gridItemInfo) {
            this.gridItemInfo = gridItemInfo;
            return this;
        }

        public Builder setHeaders(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public Builder setCtx(RequestContext ctx) {
            this.ctx = ctx;
            return this;
        }

        public Builder setTaskInfo(DynamicObject taskInfo) {
            this.taskInfo = taskInfo;
            return this;
        }

        public Builder setCountDownLatch(CountDownLatch countDownLatch) {
            this.countDownLatch = countDownLatch;
            return this;
        }

        public Builder setSelectList(List<Integer> selectList) {
            this.selectList = selectList;
            return this;
        }

        public Builder setCalIdMap(Map<String, String> calIdMap) {
            this.calIdMap = calIdMap;
            return this;
        }

        public Builder setTotalPages(int totalPages) {
            this.totalPages = totalPages;
            return this;
        }

        /**
         * May be called more than once: each call makes a new dto from the builder's current
         * values, and those dtos share the same reference-typed objects.
         */
        public CalTableExportDto build() {
            CalTableExportDto dto = new CalTableExportDto();
            dto.service = service;
            dto.helper = helper;
            dto.calTaskId = calTaskId;
            dto.pageId = pageId;
            dto.selectRows = selectRows;
            dto.filters = filters;
            dto.currencyType = currencyType;
            dto.showCurrency = showCurrency;
            dto.gridItemInfo = gridItemInfo;
            dto.headers = headers;
            dto.ctx = ctx;
            dto.taskInfo = taskInfo;
            dto.countDownLatch = countDownLatch;
            dto.selectList = selectList;
            dto.calIdMap = calIdMap;
            dto.totalPages = totalPages;
            return dto;
        }
    }
}
