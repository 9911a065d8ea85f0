// Stand-in for the host platform's entry (sub-table) row type.
package kd.bos.entity;

public class EntryType extends EntityType implements kd.bos.dataentity.metadata.IDataEntityType {
    public EntryType(String name) {
        super(name);
    }
}
