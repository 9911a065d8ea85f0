/*
 * Imports subordinate records of salary files in forced batches of 500 rows. In each batch it
 * drops rows that already have logged errors and sorts the rest by their "bsed" date. It then
 * splits them into groups in which each salary file number appears at most once. Every group is
 * converted and validated on a shared six-thread pool. The calling thread then takes the results
 * back in group order, filters them, checks them against existing records for the chosen import
 * type, and executes the import. Elapsed time and row counts add up on the instance across save
 * calls, but only for logging.
 */
package kd.swc.hsas.formplugin.web.salaryfile;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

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
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.swc.hsas.business.salaryfile.ImportRowEntity;
import kd.swc.hsas.business.salaryfile.SalaryFileImportDataConvert2DyObj;
import kd.swc.hsas.business.salaryfile.SalaryFileImportDataOperate;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;

public class SalaryFileBlockBatchImportPlugin extends BatchImportPlugin {
    private static final Log LOGGER = LogFactory.getLog(SalaryFileBlockBatchImportPlugin.class);

    private static final String IMPORT_TYPE_NEW = "new";
    private static final String IMPORT_TYPE_OVERRIDE = "override";
    private static final String IMPORT_TYPE_OVERRIDENEW = "overridenew";

    private static final String SALARYFILE = "salaryfile";
    private static final String ENTRYENTITY = "entryentity";
    private static final String KEYFIELDS = "KeyFields";
    private static final String IMPORTTYPE = "importtype";

    private static final int BATCH_IMPORT_SIZE = 500;
    /**
     * Static, so all plugin instances and concurrent imports share these six threads; extra groups
     * wait in the pool's queue.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("SalaryFileMutilThreadValidator", 6);

    /**
     * 记录数据的总耗时
     */
    private long totalSpendTime = 0;
    /**
     * 记录总导入的数据数
     */
    private long totalImportCount = 0;

    @Override
    public String getBillFormId() {
        return super.getBillFormId();
    }

    /**
     * 强制分批导入
     */
    protected boolean isForceBatch() {
        return true;
    }

    /**
     * 设置分批导入,每次只导入BATCH_IMPORT_SIZE
     */
    protected int getBatchImportSize() {
        return BATCH_IMPORT_SIZE;
    }

    /**
     * Offers only the salary file field as the replacement key, which matches the check in
     * verifyKeyFields that the chosen key fields reduce to exactly "salaryfile".
     */
    public List<ComboItem> getOverrideFieldsConfig() {
        String salaryfileField = ResManager.loadKDString("薪酬档案","SalaryFileBlockBatchImportPlugin_6", "swc-hsas-formplugin", new Object[0]);
        return Collections.singletonList(new ComboItem(new LocaleString(salaryfileField), SALARYFILE));
    }

    /**
     * 获取批次导入薪酬档案分组数据
     */
    private void getImportRowInfo(List<List<ImportRowEntity>> duplicateGroupList,List<ImportBillData> rowdatas,ImportLogger importLogger){
        // Each pass takes the first row for every salary file number into a new group and recurses
        // on the leftovers, ticking the logger once per row placed. Example: numbers A, A, B, A
        // give groups [A, B], [A], [A], then an empty call ends it. Because the input order is
        // kept, a file's earlier-dated rows land in earlier groups, and recursion depth equals the
        // most rows any one number has.
        LOGGER.info("SalaryFileBlockBatchImportPlugin#getImportRowInfo -----------start----" + rowdatas.size());
        //一个员工可能存在多条薪酬档案数据，每组中同一个薪酬档案号只出现一次，剩余数据递归分到后续分组
        Set<String> salaryFileNumberSets = new HashSet<String>(16);
        // 本组数据
        List<ImportRowEntity> rowInfoList = new ArrayList<>(10);
        // 过滤剩的数据
        List<ImportBillData> leftRowDatas = new ArrayList<>(10);
        ImportRowEntity rowInfo = null;

        // Ends the recursion, so an empty list adds no group; save with no valid rows therefore
        // hands an empty group list on.
        if(rowdatas.isEmpty()) {
            LOGGER.info("SalaryFileBlockBatchImportPlugin#getImportRowInfo -----------end----");
            return;
        }
        for(ImportBillData rowdata : rowdatas) {
            JSONObject jsonSalaryFile = rowdata.getData().getJSONObject(SALARYFILE);
            String salaryFileNumber = jsonSalaryFile.getString("number");
            // Set.add returns false for a number already taken in this pass, which defers the row
            // to a later group; rows with a null number are grouped the same way, since the set
            // accepts null once.
            if (salaryFileNumberSets.add(salaryFileNumber)) {
                rowInfo = new ImportRowEntity(rowdata.getStartIndex(), rowdata.getEndIndex(), rowdata.getData());
                importLogger.tick();
                rowInfoList.add(rowInfo);
            } else {
                leftRowDatas.add(rowdata);
            }
        }
        salaryFileNumberSets.clear();
        duplicateGroupList.add(rowInfoList);
        LOGGER.info("SalaryFileBlockBatchImportPlugin#getImportRowInfo -----------ing----" + rowdatas.size());
        // Only rows deferred in this pass go on, so every call shrinks the list and the recursion
        // ends.
        getImportRowInfo(duplicateGroupList,leftRowDatas,importLogger);
    }


    @Override
    protected ApiResult save(List<ImportBillData> bills, ImportLogger logger) {
        long start = System.currentTimeMillis();
        LOGGER.info("-----------save()-----------------begin");
        //过滤掉有错误日志的记录
        List<ImportBillData> rightBills = getRightBills(bills, logger);
        //按生效开始日期升序排序
        rightBills.sort(Comparator.comparing(bill -> bill.getData().getDate("bsed")));

        //一个员工可能存在多条薪酬档案数据，将同一个薪酬档案号分到不同的list中
        List<List<ImportRowEntity>> duplicateGroupList = new ArrayList<>();
        // Fills duplicateGroupList in place; the first group holds one row per distinct salary
        // file number.
        getImportRowInfo(duplicateGroupList,rightBills,logger);

        //duplicateGroupList 分组数据进行处理
        dealDuplicateGroupList(logger,duplicateGroupList);

        // Elapsed time is measured only after all groups in this batch have been imported, because
        // dealDuplicateGroupList waits on every future.
        long end = System.currentTimeMillis();
        //记录当前导入数据的总耗时
        totalSpendTime += (end - start);

        //记录导入的数据数量
        totalImportCount += bills.size();
        LOGGER.info(String.format("SalaryFileBlockBatchImportPlugin#save,%d data use total time is：%d", totalImportCount, totalSpendTime));
        LOGGER.info("-----------save()-----------------end");
        return null;
    }

    /**
     * All groups are submitted before any result is read, so conversion and validation run in
     * parallel. Filtering, the existence checks and the import then run one group at a time on
     * this thread. A later group for the same salary file is therefore checked only after the
     * earlier group's executeImportData call has returned.
     */
    private void dealDuplicateGroupList(ImportLogger logger,List<List<ImportRowEntity>> duplicateGroupList){
        if (duplicateGroupList.isEmpty()) {
            return ;
        }

        // Captured on the request thread because pool threads do not carry it; each worker
        // installs a copy of it.
        RequestContext rc = RequestContext.get();

        // 构建出主实体
        MainEntityType mainEntityType = super.buildMainEntityType(null);

        List<Future<List<ImportRowEntity>>> futureResults = new ArrayList<>(duplicateGroupList.size());
        // 根据duplicateGroupList分成多组，每一组使用单独的线程处理
        for (List<ImportRowEntity> rowInfos : duplicateGroupList) {
            // ctx is the import context inherited from the base plugin; it is handed to workers
            // for validation.
            Future<List<ImportRowEntity>> futureResult = threadPool.submit(new MutiThreadValidator(
                    mainEntityType, rowInfos, logger, ctx, rc));
            futureResults.add(futureResult);
        }
        try {
            for (Future<List<ImportRowEntity>> result : futureResults) {
                List<ImportRowEntity> rowInfos = result.get();
                // 过滤出可引入的数据
                rowInfos = SalaryFileImportDataOperate.filterImportableData(mainEntityType, rowInfos, logger);
                // 校验新增和更新引入后执行引入
                this.verifyAddOrUpdateImport(rowInfos, mainEntityType, logger);
                // Runs only after verifyAddOrUpdateImport has logged its errors for this group.
                SalaryFileImportDataOperate.executeImportData(mainEntityType, rowInfos, ctx, logger);
            }
        } catch (InterruptedException | ExecutionException e) {
            LOGGER.error("mutil thread validate error : ", e);
        }
    }


    /**
     * 过滤掉有错误日志的记录
     */
    private List<ImportBillData> getRightBills(List<ImportBillData> bills, ImportLogger logger) {
        //过滤掉有错误日志的记录
        List<ImportBillData> rightBills = new ArrayList<>(10);
        // A row is rejected when the logger already holds any entry keyed by its start index. It
        // is then ticked and failed at once, so it is counted in progress but never grouped.
        for (ImportBillData rowdata : bills) {
            Map<Integer, List<ImportLogger.ImportLog>> logCache = logger.getLogCache();
            List<ImportLogger.ImportLog> logList = logCache.get(rowdata.getStartIndex());
            if (logList!=null && logList.size()>0){
                logger.tick();
                logger.fail();
            }else {
                rightBills.add(rowdata);
            }
        }
        return rightBills;
    }

    /**
     * 多线程对同一组薪酬档案数据进行验证与封装
     */
    static class MutiThreadValidator implements Callable<List<ImportRowEntity>> {
        private MainEntityType mainEntityType;

        private List<ImportRowEntity> rowInfos;

        private ImportLogger logger;

        private ImportContext ctx;

        private RequestContext rc;

        public MutiThreadValidator(MainEntityType mainEntityType, List<ImportRowEntity> rowInfos, ImportLogger logger,
                                   ImportContext ctx, RequestContext rc) {
            this.mainEntityType = mainEntityType;
            // Copied so the worker iterates its own list while the shared group list stays
            // untouched.
            this.rowInfos = new ArrayList<>(rowInfos);
            this.logger = logger;
            this.ctx = ctx;
            this.rc = rc;
        }

        @Override
        public List<ImportRowEntity> call() throws Exception {
            try {
                // Installs a copy of the caller's request context on this pool thread so the data
                // helpers below run as the importing user.
                RequestContext.copyAndSet(rc);
                //封装数据,将json数据转化为DynamicObject
                SalaryFileImportDataConvert2DyObj.assembleImportData(mainEntityType, rowInfos, logger);
                // 做校验
                SalaryFileImportDataOperate.validateImportData(mainEntityType, rowInfos, logger, ctx);
            } catch (Throwable e) {
                // Errors are logged and every row of the group is logged as failed, so the caller
                // filters out the partly processed rows instead of importing them.
                LOGGER.error("MutiThreadValidate : ", e);
                String errorMsg = ResManager.loadKDString("数据校验异常，引入失败。", "SalaryFileBlockBatchImportPlugin_7", "swc-hsas-formplugin", new Object[0]);
                for (ImportRowEntity rowInfo : rowInfos) {
                    SalaryFileImportDataOperate.log(rowInfo.getRowIndex(), errorMsg, logger);
                }
            } finally {
                // Clears the context so the pooled thread does not keep this request's context
                // into its next task.
                RequestContext.set(null);
            }
            // Rows that failed conversion or validation are still returned; filterImportableData
            // on the calling thread removes them using the logged errors.
            return new ArrayList<>(rowInfos);
        }
    }

    private void verifyAddOrUpdateImport(List<ImportRowEntity> rowInfos, MainEntityType mainEntityType, ImportLogger logger) {
        // Both options come from the import context; a null importType makes the String switch
        // throw, and an unknown value skips all checks.
        String importType = (String) (this.ctx.getOption().get(IMPORTTYPE));
        String keyFields = (String) (this.ctx.getOption().get(KEYFIELDS));

        switch (importType) {
            case IMPORT_TYPE_NEW:
                this.verifyNewAddImport(rowInfos, mainEntityType, logger);
                break;
            case IMPORT_TYPE_OVERRIDE:
                this.verifyUpdateImport(rowInfos, mainEntityType, logger, keyFields);
                break;
            case IMPORT_TYPE_OVERRIDENEW:
                this.verifyUpdateNewAddImport(rowInfos, mainEntityType, logger, keyFields);
                break;
            default:
        }
    }

    //新增引入
    private void verifyNewAddImport(List<ImportRowEntity> rowInfos, MainEntityType mainEntityType, ImportLogger logger) {
        // 校验数据，是否存在当前的数据
        String entityId = mainEntityType.getName();
        for (ImportRowEntity rowInfo : rowInfos) {
            DynamicObject entityDyobj = rowInfo.getEntityDyobj(entityId);
            DynamicObject salaryfileDyObj = entityDyobj.getDynamicObject(SALARYFILE);
            if (salaryfileDyObj == null) {
                continue;
            }
            String salaryfileNumber =  salaryfileDyObj.getString("number");
            Long salaryfileId = salaryfileDyObj.getLong("id");

            //检索薪酬档案下的实体数据
            Map<Long, List<DynamicObject>> salaryfileSubordinateMap = getSalaryfileSubordinate(rowInfos, mainEntityType);
            List<DynamicObject> salaryfileSubordinate = salaryfileSubordinateMap.get(salaryfileId);

            // A list in the map is never empty, since getSalaryfileSubordinate creates each list
            // together with its first record.
            if (salaryfileSubordinate != null) {
                String format = String.format(ResManager.loadKDString("薪酬档案:%s已存在%s,请选择更新引入。", "SalaryFileBlockBatchImportPlugin_0", "swc-hsas-formplugin", new Object[0]), salaryfileNumber, mainEntityType.getDisplayName());
                SalaryFileImportDataOperate.log(rowInfo.getRowIndex(), format, logger);
            }
        }
    }

    //更新引入
    private void verifyUpdateImport(List<ImportRowEntity> rowInfos, MainEntityType mainEntityType, ImportLogger logger, String keyFields) {
        String entityId = mainEntityType.getName();
        //检索薪酬档案下的实体数据
        Map<Long, List<DynamicObject>> salaryfileSubordinateMap = this.getSalaryfileSubordinate(rowInfos, mainEntityType);

        for (ImportRowEntity rowInfo : rowInfos) {
            //数据正确性校验
            this.verifyKeyFields(rowInfo.getRowIndex(), keyFields, logger);

            DynamicObject entityDyobj = rowInfo.getEntityDyobj(entityId);
            DynamicObject salaryfileDyObj = entityDyobj.getDynamicObject(SALARYFILE);
            if (salaryfileDyObj == null) {
                continue;
            }
            String salaryfileNumber =  salaryfileDyObj.getString("number");
            Long salaryfileId = salaryfileDyObj.getLong("id");

            //获取当前实体的附表
            List<DynamicObject> salaryfileSubordinates = salaryfileSubordinateMap.get(salaryfileId);
            // Update import needs exactly one existing record: none or several fail the row, and
            // exactly one is attached to it.
            if (salaryfileSubordinates == null) {
                String errorMsg = String.format(ResManager.loadKDString("薪酬档案:%s不存在%s，请选择其他引入方式。", "SalaryFileBlockBatchImportPlugin_1", "swc-hsas-formplugin", new Object[0]), salaryfileNumber, mainEntityType.getDisplayName());
                SalaryFileImportDataOperate.log(rowInfo.getRowIndex(), errorMsg, logger);
            } else if (salaryfileSubordinates != null && salaryfileSubordinates.size() > 1) {
                String errorMsg = String.format(ResManager.loadKDString("薪酬档案:%s存在多条。", "SalaryFileBlockBatchImportPlugin_2", "swc-hsas-formplugin", new Object[0]), salaryfileNumber);
                SalaryFileImportDataOperate.log(rowInfo.getRowIndex(), errorMsg, logger);
            } else {
                //将当前实体数据置为附表数据
                DynamicObject salaryfileSubordinateDyObj = salaryfileSubordinates.get(0);
                // Stores the existing record in the row under the salary file number as key, next
                // to the converted entity stored under the entity name.
                rowInfo.putEntityDyobj(salaryfileNumber, salaryfileSubordinateDyObj);
            }
        }
    }

    //更新与新增引入
    private void verifyUpdateNewAddImport(List<ImportRowEntity> rowInfos, MainEntityType mainEntityType, ImportLogger logger, String keyFields) {
        String entityId = mainEntityType.getName();
        //检索薪酬档案下的实体数据
        Map<Long, List<DynamicObject>> salaryfileSubordinateMap = this.getSalaryfileSubordinate(rowInfos, mainEntityType);

        for (ImportRowEntity rowInfo : rowInfos) {
            //数据正确性校验
            this.verifyKeyFields(rowInfo.getRowIndex(), keyFields, logger);

            DynamicObject entityDyobj = rowInfo.getEntityDyobj(entityId);
            DynamicObject salaryfileDyObj = entityDyobj.getDynamicObject(SALARYFILE);
            if (salaryfileDyObj == null) {
                continue;
            }
            String salaryfileNumber =  salaryfileDyObj.getString("number");
            Long salaryfileId = salaryfileDyObj.getLong("id");

            //获取当前实体的附表
            List<DynamicObject> salaryfileSubordinates = salaryfileSubordinateMap.get(salaryfileId);
            // Several existing records fail the row, and exactly one is attached as in update
            // import. With none, nothing is attached, so the row stays a new record.
            if (salaryfileSubordinates != null && salaryfileSubordinates.size() > 1) {
                String errorMsg = String.format(ResManager.loadKDString("薪酬档案:%s存在多条%s。", "SalaryFileBlockBatchImportPlugin_8", "swc-hsas-formplugin", new Object[0]), salaryfileNumber, mainEntityType.getDisplayName());
                SalaryFileImportDataOperate.log(rowInfo.getRowIndex(), errorMsg, logger);
            } else if (salaryfileSubordinates != null && salaryfileSubordinates.size() == 1) {
                //将当前实体数据置为附表数据
                DynamicObject salaryfileSubordinateDyObj = salaryfileSubordinates.get(0);
                rowInfo.putEntityDyobj(salaryfileNumber, salaryfileSubordinateDyObj);
            }
        }
    }

    /**
     * KeyFields is a comma-separated list; removing the commas and comparing with "salaryfile"
     * accepts "salaryfile" or "salaryfile," but rejects "salaryfile,name", which becomes
     * "salaryfilename".
     */
    private void verifyKeyFields(int rowIndex, String keyFields, ImportLogger logger) {
        if (keyFields == null) {
            String errorMsg = ResManager.loadKDString("数据替换规则唯一值必须选择薪酬档案", "SalaryFileBlockBatchImportPlugin_5", "swc-hsas-formplugin", new Object[0]);
            SalaryFileImportDataOperate.log(rowIndex, errorMsg, logger);
        } else {
            String keyField = keyFields.replaceAll(",","");
            if (keyField==null || !SALARYFILE.equals(keyField)){
                String errorMsg = ResManager.loadKDString("数据替换规则唯一值必须选择薪酬档案", "SalaryFileBlockBatchImportPlugin_5", "swc-hsas-formplugin", new Object[0]);
                SalaryFileImportDataOperate.log(rowIndex, errorMsg, logger);
            }
        }
    }


    /**
     * 检索薪酬档案下的实体数据
     */
    public static Map<Long, List<DynamicObject>> getSalaryfileSubordinate(List<ImportRowEntity> rowInfos, MainEntityType mainEntityType) {
        // Collects the salary file ids of rows whose salary file resolved; rows without one are
        // left out of the query.
        List<Long> salaryfileIds = new ArrayList<>(rowInfos.size());
        String entityId = mainEntityType.getName();
        for (ImportRowEntity rowInfo : rowInfos) {
            DynamicObject entityDyobj = rowInfo.getEntityDyobj(entityId);
            DynamicObject salaryfileDyObj = entityDyobj.getDynamicObject(SALARYFILE);
            if (salaryfileDyObj == null) {
                continue;
            }

            Long pkId = salaryfileDyObj.getLong("id");
            salaryfileIds.add(pkId);
        }

        Map<Long, List<DynamicObject>> salaryfileSubordinateMap = new HashMap<>();
        //获取当前实体的查询字段
        String selectProperties = SWCHisBaseDataHelper.getSelectProperties(mainEntityType);
        //追加分录序号字段
        selectProperties = selectProperties + ",entryentity.seq";
        DynamicObject[] dys = querySalaryfileSubordinateInfo(entityId, selectProperties, salaryfileIds);
        if (dys != null) {
            List<DynamicObject> salaryfileSubordinates = null;
            for (DynamicObject dynamicObj : dys) {
                // Groups the fetched records by their salary file id, so a file with two stored
                // records maps to a list of two.
                Long salaryfileId = dynamicObj.getLong("salaryfile.id");
                salaryfileSubordinates = salaryfileSubordinateMap.get(salaryfileId);
                if (salaryfileSubordinates == null) {
                    salaryfileSubordinates = new ArrayList<>();
                    salaryfileSubordinates.add(dynamicObj);
                } else {
                    salaryfileSubordinates.add(dynamicObj);
                }
                salaryfileSubordinateMap.put(salaryfileId, salaryfileSubordinates);
            }
        }

        return salaryfileSubordinateMap;
    }

    public static DynamicObject[] querySalaryfileSubordinateInfo(String tableName, String selectProperties, List<Long> salaryfileIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(tableName);
        // One query on the given entity, restricted to records whose salaryfile.id is in the list.
        QFilter filter = new QFilter("salaryfile.id", "in", salaryfileIds);
        DynamicObject[] dys = helper.query(selectProperties, new QFilter[]{filter});

        return dys;
    }

    /**
     * Returns a one-entry map from the given salary file number to every salary item number found
     * in the entries of all given records, in order and with duplicates kept; null records give an
     * empty list.
     */
    protected Map<String,List<String>> getSalaryItemNumberMap(String salaryfileNumber, List<DynamicObject>  salaryfileSubordinates) {
        Map<String,List<String>> salaryItemNumberMap = new HashMap<>();
        List<String> salaryItemNumList = new ArrayList<>();
        if (salaryfileSubordinates != null) {
            for (DynamicObject dynamicObj : salaryfileSubordinates) {
                DynamicObjectCollection entryEntityColl = dynamicObj.getDynamicObjectCollection(ENTRYENTITY);
                for (DynamicObject entryDy : entryEntityColl) {
                    String salaryItemNumber = entryDy.getString("salaryitem.number");
                    salaryItemNumList.add(salaryItemNumber);
                }
            }
        }
        salaryItemNumberMap.put(salaryfileNumber,salaryItemNumList);
        return salaryItemNumberMap;
    }
}
