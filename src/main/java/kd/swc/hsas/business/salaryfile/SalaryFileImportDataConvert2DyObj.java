/*
 * Turns each imported row's raw data into an entity object of the main entity type. Every
 * conversion error is logged against that row's index, and the object is still stored on the row
 * under the entity's name for the later validate and execute steps.
 */
package kd.swc.hsas.business.salaryfile;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;

/**
 * 薪酬档案附表导入：将导入的json数据转换为实体对象，基础资料按编码匹配，匹配不到的记错误日志
 */
public class SalaryFileImportDataConvert2DyObj {

    public static void assembleImportData(MainEntityType mainEntityType, List<ImportRowEntity> rowInfos, ImportLogger logger) {
        for (ImportRowEntity rowInfo : rowInfos) {
            List<String> errors = new ArrayList<>();
            DynamicObject dyobj = BatchImportPlugin.toObject(mainEntityType, rowInfo.getData(), errors);
            for (String error : errors) {
                SalaryFileImportDataOperate.log(rowInfo.getRowIndex(), error, logger);
            }
            // The object is stored even when errors were logged; later steps skip such rows by
            // their log entries.
            rowInfo.putEntityDyobj(mainEntityType.getName(), dyobj);
        }
    }
}
