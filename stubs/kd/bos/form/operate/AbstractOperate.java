// Stand-in for the host platform's AbstractOperate.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public abstract class AbstractOperate implements kd.bos.entity.operate.IEntityOperate {
    private String operateKey;
    private String operateName;
    private String entityId;
    private IFormView view;
    private OperateOption option;
    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();
    private String confirmMessage;

    protected AbstractOperate(String operateKey, String entityId, IFormView view, OperateOption option) {
        this.operateKey = operateKey;
        this.operateName = operateKey;
        this.entityId = entityId;
        this.view = view;
        this.option = option == null ? OperateOption.create() : option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public kd.bos.dataentity.entity.LocaleString getOperateName() {
        return new kd.bos.dataentity.entity.LocaleString(operateName);
    }

    public void setOperateName(String operateName) {
        this.operateName = operateName;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection rows) {
        this.listSelectedData = rows;
    }

    public void setConfirmMessage(String confirmMessage) {
        this.confirmMessage = confirmMessage;
    }

    public String getConfirmMessage() {
        return confirmMessage;
    }
}
