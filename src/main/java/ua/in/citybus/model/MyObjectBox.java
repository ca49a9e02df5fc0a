/*
 * Builds the ObjectBox model by hand and returns a builder with the same five entities registered,
 * so a store opened from it can box each of them. addEntity turns one EntityInfo into a model
 * entity. uid derives stable uids from entity and property ids, and typeOf maps Java field types
 * to ObjectBox property types.
 */
package ua.in.citybus.model;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.EntityInfo;
import io.objectbox.ModelBuilder;
import io.objectbox.Property;
import io.objectbox.model.EntityFlags;
import io.objectbox.model.PropertyFlags;
import io.objectbox.model.PropertyType;

/**
 * The ObjectBox model of the five stored entities. One model serves the cities store and every
 * city store. Each entity's properties, with their ids and types, are taken from its EntityInfo,
 * so the model always matches what the cursors write. City, Route and Stop keep the ids their data
 * gives them; FavRoute and FavStop get ids from the store.
 */
public class MyObjectBox {

    private static final long UID_BASE = 0x0C17B05000000000L;

    public static BoxStoreBuilder builder() {
        final ModelBuilder model = new ModelBuilder();
        addEntity(model, CityEntityInfo.INSTANCE, PropertyFlags.ID_SELF_ASSIGNABLE);
        addEntity(model, RouteProperties.ENTITY_INFO, PropertyFlags.ID_SELF_ASSIGNABLE);
        addEntity(model, StopProperties.ENTITY_INFO, PropertyFlags.ID_SELF_ASSIGNABLE);
        addEntity(model, FavRouteEntityInfo.INSTANCE, 0);
        addEntity(model, FavStopEntityInfo.INSTANCE, 0);
        // FavStop's 5 is the highest entity id here, so a sixth entity needs its id and this value
        // raised together.
        model.lastEntityId(5, uid(5, 0));
        // No entity declares an index or a relation, so both last ids are 0.
        model.lastIndexId(0, 0L);
        model.lastRelationId(0, 0L);

        // The model and these registrations list the same five EntityInfo objects.
        final BoxStoreBuilder builder = new BoxStoreBuilder(model.build());
        builder.entity(CityEntityInfo.INSTANCE);
        builder.entity(RouteProperties.ENTITY_INFO);
        builder.entity(StopProperties.ENTITY_INFO);
        builder.entity(FavRouteEntityInfo.INSTANCE);
        builder.entity(FavStopEntityInfo.INSTANCE);
        return builder;
    }

    /**
     * Property ids run from 1 to the number of properties, and primitive fields are not null.
     */
    private static void addEntity(ModelBuilder model, EntityInfo<?> info, int idFlags) {
        final int entityId = info.getEntityId();
        final Property<?>[] properties = info.getAllProperties();
        final ModelBuilder.EntityBuilder entity = model.entity(info.getDbName());
        entity.id(entityId, uid(entityId, 0)).lastPropertyId(properties.length, uid(entityId, properties.length));
        entity.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);
        for (Property<?> property : properties) {
            // Example: Route's id gets ID | ID_SELF_ASSIGNABLE so the ids from the data are kept,
            // and FavRoute's id gets plain ID. A float such as price gets NOT_NULL, and a String
            // gets 0 and may be null.
            final int flags = property.isId ? PropertyFlags.ID | idFlags
                    : property.type.isPrimitive() ? PropertyFlags.NOT_NULL : 0;
            entity.property(property.dbName, typeOf(property.type))
                    .id(property.id, uid(entityId, property.id))
                    .flags(flags);
        }
        entity.entityDone();
    }

    private static long uid(int entityId, int propertyId) {
        // Example: entity 2 with property 3 gives UID_BASE + 2003. The 1000 step keeps uids apart
        // while an entity has fewer than 1000 properties.
        return UID_BASE + entityId * 1000L + propertyId;
    }

    private static int typeOf(Class<?> type) {
        if (type == long.class) return PropertyType.Long;
        if (type == int.class) return PropertyType.Int;
        if (type == byte.class) return PropertyType.Byte;
        if (type == float.class) return PropertyType.Float;
        // Every class not matched above, String here, falls through to PropertyType.String.
        return PropertyType.String;
    }

}
