/*
 * Saves a batch of calculation-item change log rows to hsas_calitemoperatelog as a Runnable, so
 * the write can be handed to a thread or executor. The rows are fixed at construction and written
 * in one save per run.
 */
package kd.swc.hsas.business.cal.thread;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 保存核算项目变更日志（hsas_calitemoperatelog）
 */
public class CalItemOperateLogSaveTask implements Runnable {
    private static final Log LOGGER = LogFactory.getLog(CalItemOperateLogSaveTask.class);
    private final DynamicObjectCollection logs;

    public CalItemOperateLogSaveTask(DynamicObjectCollection logs) {
        this.logs = logs;
    }

    @Override
    public void run() {
        // Null or empty input returns before any helper is created, so nothing is saved or logged.
        if (logs == null || logs.isEmpty()) {
            return;
        }
        new SWCDataServiceHelper("hsas_calitemoperatelog").save(logs.toArray(new DynamicObject[0]));
        LOGGER.info("saved item operate logs: " + logs.size());
    }
}
