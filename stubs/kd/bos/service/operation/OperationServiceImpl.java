// Stand-in for the host platform's local operation service: runs an operation on given objects through host.Operations.
package kd.bos.service.operation;

import host.Operations;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceImpl {
    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        String entity = dataEntities.length == 0 ? null : dataEntities[0].getDataEntityType().getName();
        // This stub runs the operation key "empposinfosave" as "save"; the platform runs each
        // operation under its own key.
        OperationResult result = Operations.execute(entity, "empposinfosave".equals(operationKey) ? "save" : operationKey, dataEntities,
            option == null ? OperateOption.create() : option);
        host.Journal.log("operation " + operationKey + " " + entity + ": " + result);
        return result;
    }
}
