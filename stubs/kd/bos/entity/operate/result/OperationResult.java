// Stand-in for the host platform's operation result: success, the rows done and the errors.
package kd.bos.entity.operate.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OperationResult implements Serializable {
    private boolean success = true;
    private boolean showMessage = true;
    private String message;
    private int billCount;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();
    private Object customData;
    private kd.bos.entity.operate.interaction.InteractionContext interactionContext;

    /** False when the operation failed or its validation refused a row. */
    public boolean isSuccess() {
        return success && validateResult.getValidateErrors().isEmpty();
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> ids) {
        successPkIds.clear();
        successPkIds.addAll(ids);
    }

    public List<IOperateInfo> getAllErrorInfo() {
        return errors;
    }

    /** The operation's errors, then the rows its validation refused. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(errors);
        validateResult.getValidateErrors().forEach(v -> all.addAll(v.getAllErrorInfo()));
        return all;
    }

    public void addErrorInfo(IOperateInfo info) {
        errors.add(info);
        success = false;
    }

    /** The confirm the operation asks before it goes on (null when it asks none). */
    public kd.bos.entity.operate.interaction.InteractionContext getInteractionContext() {
        return interactionContext;
    }

    public void setInteractionContext(kd.bos.entity.operate.interaction.InteractionContext interactionContext) {
        this.interactionContext = interactionContext;
    }

    public Object getCustomData() {
        return customData;
    }

    public void setCustomData(Object customData) {
        this.customData = customData;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(isSuccess() ? "success" : "failed");
        s.append(" count=").append(billCount).append(" ids=").append(successPkIds);
        getAllErrorOrValidateInfo().forEach(e -> s.append(" error: ").append(e.getMessage()));
        if (message != null) {
            s.append(" message: ").append(message);
        }
        return s.toString();
    }
    private final kd.bos.entity.validate.ValidateResultCollection validateResult = new kd.bos.entity.validate.ValidateResultCollection();
    private boolean successPkIdsSet;

    /** The rows refused by validation, with their messages. */
    public kd.bos.entity.validate.ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    /** True when the operation named its successful rows itself (then the host adds none). */
    public boolean isSuccessPkIdsSet() {
        return successPkIdsSet;
    }

    public void markSuccessPkIdsSet() {
        successPkIdsSet = true;
    }
}
