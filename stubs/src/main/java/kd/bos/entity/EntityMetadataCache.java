// Stand-in for the host platform: the metadata of entities, from MemoryStore registration.
package kd.bos.entity;

import kd.bos.db.MemoryStore;

public final class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    /** The registered type, or one inferred from the stored objects. */
    public static MainEntityType getDataEntityType(String entity) {
        return MemoryStore.type(entity);
    }
}
