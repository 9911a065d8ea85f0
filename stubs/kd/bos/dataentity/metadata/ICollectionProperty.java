// Stand-in for the host platform's ICollectionProperty.
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {
}
