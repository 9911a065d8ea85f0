// Stand-in for the host platform's bill data model: the data model of a bill, with its primary key.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
    Object getPKValue();
}
