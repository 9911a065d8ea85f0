// Stand-in for the host platform's EntityMetadataCache.
package kd.bos.entity;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        return (MainEntityType) host.Store.type(entity);
    }
}
