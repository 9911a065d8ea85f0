/*
 * Imports pay-setting rows in forced batches of 500 and, per batch, keeps one row for each salary
 * file number. save() counts rows that already carry logged errors as failed. It drops every
 * salary file number that occurs more than once, logging an error on the row where the repeat was
 * found and on the first row kept for that number. Surviving rows go to
 * SalaryFileBlockBatchImportPlugin's validator on a shared six-thread pool and are awaited there.
 * They are then filtered, adjusted when the import type is "new", and imported through
 * SalaryFileImportDataOperate, in that order.
 */
package kd.swc.hsas.formplugin.web.salaryfile;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.swc.hsas.business.salaryfile.ImportRowEntity;
import kd.swc.hsas.business.salaryfile.SalaryFileImportDataOperate;

/**
 * @description 发薪设置批量导入
 */
public class PaySettingBatchImportPlugin extends BatchImportPlugin {
    private static final Log LOGGER = LogFactory.getLog(PaySettingBatchImportPlugin.class);
    /**
     * The only importtype option value that triggers extra handling in verifyAddOrUpdateImport;
     * any other value leaves rows unchanged.
     */
    private static final String IMPORT_TYPE_NEW = "new";
    private static final String SALARYFILE = "salaryfile";
    private static final String ENTRYENTITY = "entryentity";
    private static final String IMPORTTYPE = "importtype";

    @Override
    public String getBillFormId() {
        return super.getBillFormId();
    }

    /**
     * Returning true, together with getBatchImportSize giving 500, has the base import hand save()
     * rows in batches.
     */
    protected boolean isForceBatch() {
        return true;
    }

    protected int getBatchImportSize() {
        return BATCH_IMPORT_SIZE;
    }

    /**
     * Offers the salary file as the only field to match existing data on.
     */
    public List<ComboItem> getOverrideFieldsConfig() {
        String salaryfileField = ResManager.loadKDString("薪酬档案", "SalaryFileBlockBatchImportPlugin_6", "swc-hsas-formplugin");
        return Collections.singletonList(new ComboItem(new LocaleString(salaryfileField), "salaryfile"));
    }

    @Override
    protected ApiResult save(List<ImportBillData> bills, ImportLogger logger) {
        LOGGER.error("-----------save()-----------------");
        // Holds the first row seen for each salary file number; repeatBills collects the numbers
        // that were seen again.
        Map<String, ImportRowEntity> rightBillMaps = new HashMap<>(16);
        Set<String> repeatBills = new HashSet<>(16);

        ImportRowEntity rowInfo = null;
        for (ImportBillData rowData : bills) {
            // The log cache is keyed by a row's start index, and a non-empty list means an earlier
            // stage already logged an error for that row.
            Map<Integer, List<ImportLogger.ImportLog>> logCache = logger.getLogCache();
            int index = rowData.getStartIndex();
            List<ImportLogger.ImportLog> logList = logCache.get(index);

            // 已有前置错误日志的行直接计为失败
            if (logList != null && logList.size() > 0) {
                // tick then fail counts the row as processed and failed without inspecting its
                // data.
                logger.tick();
                logger.fail();
            } else {
                JSONObject jsonSalaryFile = rowData.getData().getJSONObject(SALARYFILE);

                String salaryFileNumber = jsonSalaryFile.getString("number");
                // 重复数据先标记,等全部遍历后一次性过滤
                if (!rightBillMaps.containsKey(salaryFileNumber)) {
                    rowInfo = new ImportRowEntity(rowData.getStartIndex(), rowData.getEndIndex(), rowData.getData());
                    rightBillMaps.put(salaryFileNumber, rowInfo);
                } else {
                    // Example: numbers A, B, A give map {A: row 1, B: row 2} and repeatBills {A},
                    // with errors on rows 3 and 1. A third copy of A would log row 1 once more.
                    repeatBills.add(salaryFileNumber);
                    // 添加错误日志
                    String errorMsg = String.format(ResManager.loadKDString(
                            "一份个人发薪档案一次只能引入一份数据。档案%s存在多份数据，引入失败。", "PaySettingBatchImportPlugin_0", "swc-hsas-formplugin"),
                            salaryFileNumber, mainEntityType.getDisplayName());
                    SalaryFileImportDataOperate.log(index, errorMsg, logger);
                    SalaryFileImportDataOperate.log(rightBillMaps.get(salaryFileNumber).getRowIndex(), errorMsg, logger);
                }
            }
        }

        // 批量移除重复数据
        for (String number : repeatBills) {
            rightBillMaps.remove(number);
        }

        List<ImportRowEntity> rightBills = rightBillMaps.values().stream().collect(Collectors.toList());
        int rightBillsSize = rightBills.size();

        RequestContext rc = RequestContext.get();
        // This local shadows the mainEntityType used in the loop above; it is the one passed to
        // validation, filtering and import.
        MainEntityType mainEntityType = super.buildMainEntityType(null);

        if (rightBillsSize > 0) {
            // The validation runs on the pool, but get() below blocks, so save() still finishes
            // only after it.
            Future<List<ImportRowEntity>> futureResult = threadPool.submit(new SalaryFileBlockBatchImportPlugin.MutiThreadValidator(mainEntityType, rightBills, logger, ctx, rc));
            try {
                // The validated rows are filtered, verified and imported in order, so the later
                // steps see only rows left after earlier failures.
                List<ImportRowEntity> rowInfos = futureResult.get();
                // 过滤失败数据
                SalaryFileImportDataOperate.filterImportableData(mainEntityType, rowInfos, logger);
                // 新增或更新导入数据校验, 补充数据设置
                verifyAddOrUpdateImport(rowInfos, mainEntityType, logger);
                // 执行导入数据
                SalaryFileImportDataOperate.executeImportData(mainEntityType, rowInfos, ctx, logger);
            } catch (InterruptedException | ExecutionException e) {
                // On failure nothing in this batch is filtered or imported; every row of the batch
                // is logged as failed.
                LOGGER.error("mutil thread validate error : ", e);
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                String errorMsg = ResManager.loadKDString("数据校验异常，引入失败。", "PaySettingBatchImportPlugin_1", "swc-hsas-formplugin");
                for (ImportRowEntity failedRow : rightBills) {
                    SalaryFileImportDataOperate.log(failedRow.getRowIndex(), errorMsg, logger);
                }
            }
        }
        return null;
    }

    /**
     * 新增或更新导入数据校验逻辑, 补充数据设置
     */
    private void verifyAddOrUpdateImport(List<ImportRowEntity> rowInfos, MainEntityType mainEntityType, ImportLogger logger) {
        // The import type comes from the request options; it is switched on directly with no null
        // check.
        final String importType = (String) ctx.getOption().get(IMPORTTYPE);
        switch (importType) {
            case IMPORT_TYPE_NEW:
                verifyUpdateNewAddImport(rowInfos, mainEntityType, logger);
                break;
            default:
                break;
        }
    }

    /**
     * 更新导入数据校验
     */
    private void verifyUpdateNewAddImport(List<ImportRowEntity> rowInfos, MainEntityType mainEntityType, ImportLogger logger) {
        // The entity name is the key used to pick each row's main entity object.
        final String entityId = mainEntityType.getName();
        // 根据薪酬档案查询薪酬档案子实体, Key-薪酬档案主表ID, Value-薪酬档案子表
        Map<Long, List<DynamicObject>> salaryfileSubordinateMap = SalaryFileBlockBatchImportPlugin.getSalaryfileSubordinate(rowInfos, mainEntityType);
        for (ImportRowEntity rowInfo : rowInfos) {
            DynamicObject entityDyobj = rowInfo.getEntityDyobj(entityId);
            // Runs before the salary file null check, so every row's entries get salaryitemshow
            // even when its salary file is empty.
            setEntityFiledValue(entityDyobj);

            DynamicObject salaryfileDyObj = entityDyobj.getDynamicObject(SALARYFILE);
            if (salaryfileDyObj == null) {
                // 薪酬档案 所在行没有值的话直接这条就不用遍历下去了
                continue;
            }

            // 薪酬档案编号
            String salaryfileNumber = salaryfileDyObj.getString("number");
            // 薪酬档案ID
            Long salaryfileId = salaryfileDyObj.getLong("id");

            // 查询此薪酬档案所对应的子表数据集合
            List<DynamicObject> salaryfileSubordinates = salaryfileSubordinateMap.get(salaryfileId);
            // More than one record logs an error, exactly one is attached under the salary file
            // number and flags the row isLastVersion, and none leaves the row as it is.
            if (salaryfileSubordinates != null && salaryfileSubordinates.size() > 1) {
                // 薪酬档案有多条子数据数据是不允许导入的
                String errorMsg = String.format(ResManager.loadKDString("薪酬档案:%s存在多条",
                        "SalaryFileBlockBatchImportPlugin_2", "swc-hsas-formplugin"), salaryfileNumber);
                SalaryFileImportDataOperate.log(rowInfo.getRowIndex(), errorMsg, logger);
            } else if (salaryfileSubordinates != null && salaryfileSubordinates.size() == 1) {
                DynamicObject salaryfileSubordinateDyObj = salaryfileSubordinates.get(0);
                rowInfo.putEntityDyobj(salaryfileNumber, salaryfileSubordinateDyObj);
                rowInfo.putStoreMap("isLastVersion", Boolean.TRUE);
            }

        }
    }

    private void setEntityFiledValue(DynamicObject entityDyobj) {
        // Copies each entry's salary item name into the salaryitemshow field.
        DynamicObjectCollection collection = entityDyobj.getDynamicObjectCollection(ENTRYENTITY);
        for (DynamicObject payObj : collection) {
            payObj.set("salaryitemshow", payObj.getString("salaryitem.name"));
        }
    }

    /**
     * @see kd.bos.form.plugin.impt.BatchImportPlugin#getBatchImportSize()
     */
    private static final int BATCH_IMPORT_SIZE = 500;
    private long totalSpendTime = 0;
    private long totalImportCount = 0;
    /**
     * Static, so every instance of this plugin shares the same six threads and at most six batch
     * validations run at once.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("PaySettingMutilThreadValidator", 6);
}
