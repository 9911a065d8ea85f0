// Stand-in for the host platform's operation service: runs an operation on rows through the host's operations.
package kd.bos.servicehelper.operation;

public class OperationServiceHelper {
    public static kd.bos.entity.operate.result.OperationResult executeOperate(String operationKey, String entity,
        kd.bos.dataentity.entity.DynamicObject[] dataEntities, kd.bos.dataentity.OperateOption option) {
        return host.Operations.execute(entity, operationKey, dataEntities, option);
    }
}
