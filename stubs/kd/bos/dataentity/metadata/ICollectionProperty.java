// Stand-in for the host platform's collection property: a property that holds rows, with the rows' type (none known here).
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {

    /** The type of the collection's rows. */
    default IDataEntityType getItemType() {
        return null;
    }
}
