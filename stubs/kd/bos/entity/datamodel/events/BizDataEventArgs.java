// Stand-in for the host platform's event that lets a plug-in supply the new data entity.
package kd.bos.entity.datamodel.events;

public class BizDataEventArgs extends java.util.EventObject {
    private Object dataEntity;

    public BizDataEventArgs(Object source) {
        super(source);
    }

    public Object getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(Object dataEntity) {
        this.dataEntity = dataEntity;
    }
}
