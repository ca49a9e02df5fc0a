// Stands in for ObjectBox's io.objectbox.ModelBuilder on machines without its native library.
package io.objectbox;

import java.nio.charset.StandardCharsets;

import io.objectbox.model.PropertyFlags;

/**
 * Builds the model that BoxStoreBuilder takes. The stand-in takes each entity's properties from
 * its EntityInfo, so the model only keeps the flags of each entity's id property: one line
 * "entity flags" per entity.
 */
public class ModelBuilder {

    private final StringBuilder idFlags = new StringBuilder();

    public EntityBuilder entity(String name) {
        return new EntityBuilder(name);
    }

    public ModelBuilder lastEntityId(int lastEntityId, long lastEntityUid) {
        return this;
    }

    public ModelBuilder lastIndexId(int lastIndexId, long lastIndexUid) {
        return this;
    }

    public ModelBuilder lastRelationId(int lastRelationId, long lastRelationUid) {
        return this;
    }

    /**
     * ObjectBox's ModelBuilder returns a FlatBuffers model. This one gives only the id-flag lines
     * as UTF-8 text, and it ignores every id, uid, name, type and non-id flag passed in.
     */
    public byte[] build() {
        return idFlags.toString().getBytes(StandardCharsets.UTF_8);
    }

    public class EntityBuilder {

        private final String name;

        EntityBuilder(String name) {
            this.name = name;
        }

        public EntityBuilder id(int id, long uid) {
            return this;
        }

        public EntityBuilder lastPropertyId(int lastPropertyId, long lastPropertyUid) {
            return this;
        }

        public EntityBuilder flags(int flags) {
            return this;
        }

        public PropertyBuilder property(String name, int type) {
            return new PropertyBuilder(this.name);
        }

        public ModelBuilder entityDone() {
            return ModelBuilder.this;
        }
    }

    public class PropertyBuilder {

        private final String entityName;

        PropertyBuilder(String entityName) {
            this.entityName = entityName;
        }

        public PropertyBuilder id(int id, long uid) {
            return this;
        }

        public PropertyBuilder flags(int flags) {
            if ((flags & PropertyFlags.ID) != 0)
                idFlags.append(entityName).append(' ').append(flags).append('\n');
            return this;
        }
    }
}
