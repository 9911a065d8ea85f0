// Stand-in for the host platform's metadata cache: an entity's type, from the host's store.
package kd.bos.entity;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        return (MainEntityType) host.Store.type(entity);
    }
}
