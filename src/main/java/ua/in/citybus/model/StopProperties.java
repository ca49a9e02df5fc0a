/*
 * Maps Stop's six stored columns for ObjectBox in the same way as RouteProperties. Ordinals 0 to 5
 * pair with property ids 1 to 6 and are listed in ALL_PROPERTIES in id order for
 * MyObjectBox.addEntity.
 */
package ua.in.citybus.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;

/**
 * The stored Stop for ObjectBox: each property with the id that StopCursor writes it under, the
 * id getter and the cursor factory. Stop ids come from the data, not from the store.
 */
public final class StopProperties implements EntityInfo<Stop> {

    public static final StopProperties ENTITY_INFO = new StopProperties();

    /**
     * The nested IdGetter shadows ObjectBox's interface of the same name, so that interface
     * appears fully qualified in getIdGetter and in the class header.
     */
    public static final IdGetter ID_GETTER = new IdGetter();

    public static final Property<Stop> ID = new Property<>(ENTITY_INFO, 0, 1, long.class, "id", true, "id");
    public static final Property<Stop> TRACKER_ID = new Property<>(ENTITY_INFO, 1, 2, String.class, "trackerId");
    public static final Property<Stop> NAME = new Property<>(ENTITY_INFO, 2, 3, String.class, "name");
    /**
     * lat and lng are float, so MyObjectBox marks them NOT_NULL; trackerId, name and routes are
     * String columns and may be null.
     */
    public static final Property<Stop> LAT = new Property<>(ENTITY_INFO, 3, 4, float.class, "lat");
    public static final Property<Stop> LNG = new Property<>(ENTITY_INFO, 4, 5, float.class, "lng");
    public static final Property<Stop> ROUTES = new Property<>(ENTITY_INFO, 5, 6, String.class, "routes");

    @SuppressWarnings("unchecked")
    private static final Property<Stop>[] ALL_PROPERTIES = new Property[]{ID, TRACKER_ID, NAME, LAT, LNG, ROUTES};

    @Override
    public String getEntityName() { return "Stop"; }

    @Override
    public String getDbName() { return "Stop"; }

    @Override
    public Class<Stop> getEntityClass() { return Stop.class; }

    /**
     * Entity id 3 sets this entity's uids, such as UID_BASE + 3001 for the id column.
     */
    @Override
    public int getEntityId() { return 3; }

    @Override
    public Property<Stop>[] getAllProperties() { return ALL_PROPERTIES; }

    @Override
    public Property<Stop> getIdProperty() { return ID; }

    @Override
    public io.objectbox.internal.IdGetter<Stop> getIdGetter() { return ID_GETTER; }

    @Override
    public CursorFactory<Stop> getCursorFactory() { return new StopCursor.StopFactory(); }

    static final class IdGetter implements io.objectbox.internal.IdGetter<Stop> {
        @Override
        public long getId(Stop entity) { return entity.getId(); }
    }

}
