package kd.swc.hsas.common.constants;

/**
 * CalTableExportProgressConstants
 */
public class CalTableExportProgressConstants {
    /** 每页导出的记录数 */
    public static final Integer PAGE_SIZE = 1000;

    /** SXSSF 内存中保留的行数 */
    public static final int ROW_ACCESS_WINDOWS_SIZE = 100;

    /** 导出 Excel 的线程池 */
    public static final kd.bos.threads.ThreadPool EXPORT_EXCEL_POOL = kd.bos.threads.ThreadPools.newFixedThreadPool("hsas_caltable_export", 4);
}
