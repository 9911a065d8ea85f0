// Stand-in for the host platform's operation service helper.
package kd.bos.servicehelper.operation;

public class OperationServiceHelper {
}
