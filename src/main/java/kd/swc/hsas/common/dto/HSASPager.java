package kd.swc.hsas.common.dto;

/**
 * One page of a paged list: its size and its 1-based index.
 */
public class HSASPager {
    private final int pageRows;
    private final int pageIndex;

    public HSASPager(int pageRows, int pageIndex) {
        this.pageRows = pageRows;
        this.pageIndex = pageIndex;
    }

    public int getPageRows() {
        return pageRows;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /** Index of the page's first row in the whole result (0 for page 1, also for a page index of 0). */
    public int getStartIndex() {
        return Math.max(pageIndex - 1, 0) * pageRows;
    }
}
