// Stand-in for the host platform's TreeEntryType: an entry type whose rows carry pid (tree rows).
package kd.bos.entity;

public class TreeEntryType extends EntityType {
    public TreeEntryType(String name) {
        super(name);
    }
}
