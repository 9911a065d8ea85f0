// Stand-in for the host platform's metadata service: the entity type of an entity.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entity) {
        return kd.bos.entity.EntityMetadataCache.getDataEntityType(entity);
    }
}
