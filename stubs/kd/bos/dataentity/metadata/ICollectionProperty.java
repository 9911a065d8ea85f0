// Stand-in for the host platform's ICollectionProperty.
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {

    /** The type of the collection's rows. */
    default IDataEntityType getItemType() {
        return null;
    }
}
