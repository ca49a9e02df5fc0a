/*
 * Maps Route's 22 stored columns for ObjectBox. Each Property field pairs an ordinal counted from
 * 0 with a property id one higher. ALL_PROPERTIES lists them in that order, so MyObjectBox builds
 * the model entity with ids 1 to 22 and NOT_NULL on the int and float columns. ENTITY_INFO is
 * declared first because every Property constructor receives it, and static fields initialise in
 * text order.
 */
package ua.in.citybus.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;

/**
 * The stored Route for ObjectBox: each property with the id that RouteCursor writes it under, the
 * id getter and the cursor factory. Route ids come from the data, not from the store.
 */
public final class RouteProperties implements EntityInfo<Route> {

    public static final RouteProperties ENTITY_INFO = new RouteProperties();

    /**
     * The nested class is named IdGetter and shadows ObjectBox's IdGetter interface, which is why
     * that interface is written out in full below.
     */
    public static final IdGetter ID_GETTER = new IdGetter();

    /**
     * True marks the id column. MyObjectBox adds ID_SELF_ASSIGNABLE for Route, so the store keeps
     * the id each Route already carries instead of assigning one.
     */
    public static final Property<Route> ID = new Property<>(ENTITY_INFO, 0, 1, long.class, "id", true, "id");
    public static final Property<Route> TRACKER_ID = new Property<>(ENTITY_INFO, 1, 2, int.class, "trackerId");
    public static final Property<Route> NAME = new Property<>(ENTITY_INFO, 2, 3, String.class, "name");
    public static final Property<Route> NAME_NUMERIC = new Property<>(ENTITY_INFO, 3, 4, int.class, "nameNumeric");
    public static final Property<Route> TYPE = new Property<>(ENTITY_INFO, 4, 5, int.class, "type");
    public static final Property<Route> PRICE = new Property<>(ENTITY_INFO, 5, 6, float.class, "price");
    public static final Property<Route> PRICE_MIN = new Property<>(ENTITY_INFO, 6, 7, float.class, "priceMin");
    public static final Property<Route> INTERVAL_MIN = new Property<>(ENTITY_INFO, 7, 8, int.class, "intervalMin");
    public static final Property<Route> INTERVAL_MAX = new Property<>(ENTITY_INFO, 8, 9, int.class, "intervalMax");
    public static final Property<Route> MIDPOINT = new Property<>(ENTITY_INFO, 9, 10, int.class, "midpoint");
    /**
     * POINTS holds the semicolon-separated "lat,lng" pairs that RoutePath.parse reads. The two
     * STOPS columns below hold the "stopId:pointIndex" lists that RouteCatalog reads.
     */
    public static final Property<Route> POINTS = new Property<>(ENTITY_INFO, 10, 11, String.class, "points");
    public static final Property<Route> STOPS_FORWARD = new Property<>(ENTITY_INFO, 11, 12, String.class, "stopsForward");
    public static final Property<Route> STOPS_BACKWARD = new Property<>(ENTITY_INFO, 12, 13, String.class, "stopsBackward");
    public static final Property<Route> LENGTH_FORWARD = new Property<>(ENTITY_INFO, 13, 14, float.class, "lengthForward");
    public static final Property<Route> LENGTH_BACKWARD = new Property<>(ENTITY_INFO, 14, 15, float.class, "lengthBackward");
    public static final Property<Route> WORK_START = new Property<>(ENTITY_INFO, 15, 16, String.class, "workStart");
    public static final Property<Route> WORK_END = new Property<>(ENTITY_INFO, 16, 17, String.class, "workEnd");
    public static final Property<Route> DESCRIPTION = new Property<>(ENTITY_INFO, 17, 18, String.class, "description");
    public static final Property<Route> AVG_SPEED = new Property<>(ENTITY_INFO, 18, 19, float.class, "avgSpeed");
    public static final Property<Route> DISABLED = new Property<>(ENTITY_INFO, 19, 20, int.class, "disabled");
    public static final Property<Route> NOTE = new Property<>(ENTITY_INFO, 20, 21, String.class, "note");
    public static final Property<Route> ZONE = new Property<>(ENTITY_INFO, 21, 22, String.class, "zone");

    /**
     * Appending a column means a new Property with the next ordinal and id, added at the end of
     * this array, since addEntity takes the array length as the last property id.
     */
    @SuppressWarnings("unchecked")
    private static final Property<Route>[] ALL_PROPERTIES = new Property[]{
            ID, TRACKER_ID, NAME, NAME_NUMERIC, TYPE, PRICE, PRICE_MIN, INTERVAL_MIN, INTERVAL_MAX, MIDPOINT,
            POINTS, STOPS_FORWARD, STOPS_BACKWARD, LENGTH_FORWARD, LENGTH_BACKWARD, WORK_START, WORK_END,
            DESCRIPTION, AVG_SPEED, DISABLED, NOTE, ZONE
    };

    @Override
    public String getEntityName() { return "Route"; }

    @Override
    public String getDbName() { return "Route"; }

    @Override
    public Class<Route> getEntityClass() { return Route.class; }

    /**
     * 2 is this entity's model id and the base of its uids; for example, the id column's uid is
     * UID_BASE + 2001.
     */
    @Override
    public int getEntityId() { return 2; }

    @Override
    public Property<Route>[] getAllProperties() { return ALL_PROPERTIES; }

    @Override
    public Property<Route> getIdProperty() { return ID; }

    @Override
    public io.objectbox.internal.IdGetter<Route> getIdGetter() { return ID_GETTER; }

    @Override
    public CursorFactory<Route> getCursorFactory() { return new RouteCursor.RouteFactory(); }

    static final class IdGetter implements io.objectbox.internal.IdGetter<Route> {
        @Override
        public long getId(Route entity) { return entity.getId(); }
    }

}
