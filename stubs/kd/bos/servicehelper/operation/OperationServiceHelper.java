// Stand-in for the host platform's OperationServiceHelper.
package kd.bos.servicehelper.operation;

public class OperationServiceHelper {

    public static kd.bos.entity.operate.result.OperationResult executeOperate(String operationKey, String entityNumber,
        kd.bos.dataentity.entity.DynamicObject[] dataEntities, kd.bos.dataentity.OperateOption option) {
        return host.Operations.execute(entityNumber, operationKey, dataEntities, option == null ? kd.bos.dataentity.OperateOption.create() : option);
    }
}
