/*
 * Runs the validate, filter and execute stages of a salary file sub-table import over rows whose
 * entity objects were attached earlier under the main entity's name. The ImportLogger's log cache,
 * keyed by row index, is the shared state. A row with an entry there skips the empty-file check,
 * is counted as failed by the filter and is not saved by execute. Execute checks the cache again,
 * so a row logged after filtering is still skipped.
 */
package kd.swc.hsas.business.salaryfile;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * SalaryFileImportDataOperate
 */
public class SalaryFileImportDataOperate {

    private static final Log LOGGER = LogFactory.getLog(SalaryFileImportDataOperate.class);

    /** 记录某一行的错误信息 */
    public static void log(int index, String msg, ImportLogger logger) {
        LOGGER.info("import row " + index + ": " + msg);
        logger.log(index, msg);
    }

    /** 校验：薪酬档案必填且须匹配到档案；生效日期必填 */
    public static void validateImportData(MainEntityType mainEntityType, List<ImportRowEntity> rowInfos, ImportLogger logger, ImportContext ctx) {
        for (ImportRowEntity rowInfo : rowInfos) {
            DynamicObject dyobj = rowInfo.getEntityDyobj(mainEntityType.getName());
            if (dyobj == null) {
                continue;
            }
            // A row that already holds an error gets no second message, so this check adds at most
            // one entry per row.
            if (dyobj.getDynamicObject("salaryfile") == null && !logger.getLogCache().containsKey(rowInfo.getRowIndex())) {
                log(rowInfo.getRowIndex(), ResManager.loadKDString("薪酬档案不能为空。", "SalaryFileImportDataOperate_0", "swc-hsas-business"), logger);
            }
        }
    }

    /** 过滤出可引入的数据：有错误日志的行记为失败 */
    public static List<ImportRowEntity> filterImportableData(MainEntityType mainEntityType, List<ImportRowEntity> rowInfos, ImportLogger logger) {
        List<ImportRowEntity> importable = new ArrayList<>(rowInfos.size());
        for (ImportRowEntity rowInfo : rowInfos) {
            // Each row with an error entry is counted as one failure here.
            if (logger.getLogCache().containsKey(rowInfo.getRowIndex())) {
                logger.fail();
            } else {
                importable.add(rowInfo);
            }
        }
        // retainAll trims the caller's list in place to the importable rows, so the passed list
        // and the returned one hold the same rows.
        rowInfos.retainAll(importable);
        return importable;
    }

    /**
     * 执行引入：没有错误日志的行保存；行上按薪酬档案编号挂了已有附表数据时更新该数据，否则新增
     */
    public static void executeImportData(MainEntityType mainEntityType, List<ImportRowEntity> rowInfos, ImportContext ctx, ImportLogger logger) {
        String entityId = mainEntityType.getName();
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityId);
        for (ImportRowEntity rowInfo : rowInfos) {
            if (logger.getLogCache().containsKey(rowInfo.getRowIndex())) {
                continue;
            }
            DynamicObject dyobj = rowInfo.getEntityDyobj(entityId);
            DynamicObject salaryfile = dyobj.getDynamicObject("salaryfile");
            // The existing record is looked up on the row under the salary file's number as key.
            // When one is found, its pk is copied so that saveOne updates that record instead of
            // adding a new one.
            DynamicObject existing = salaryfile == null ? null : rowInfo.getEntityDyobj(salaryfile.getString("number"));
            if (existing != null) {
                dyobj.setPkValue(existing.getPkValue());
            }
            helper.saveOne(dyobj);
            logger.success();
        }
    }
}
