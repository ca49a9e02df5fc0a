/*
 * Describes the stored FavStop to ObjectBox. Ordinals 0 to 3 pair with property ids 1 to 4, and
 * ALL_PROPERTIES lists them in id order for MyObjectBox.addEntity. INSTANCE comes first because
 * each Property is built with it, and static fields initialise in text order.
 */
package ua.in.citybus.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * The stored FavStop for ObjectBox: each property with the id that FavStopCursor writes it under,
 * the id getter and the cursor factory. The store assigns the ids.
 */
public final class FavStopEntityInfo implements EntityInfo<FavStop> {

    public static final FavStopEntityInfo INSTANCE = new FavStopEntityInfo();

    public static final FavStopIdGetter ID_GETTER = new FavStopIdGetter();

    /**
     * True marks the id column; FavStop gets no ID_SELF_ASSIGNABLE flag, so the store assigns ids.
     */
    public static final Property<FavStop> id = new Property<>(INSTANCE, 0, 1, long.class, "id", true, "id");
    public static final Property<FavStop> name = new Property<>(INSTANCE, 1, 2, String.class, "name");
    public static final Property<FavStop> stopId = new Property<>(INSTANCE, 2, 3, long.class, "stopId");
    public static final Property<FavStop> order = new Property<>(INSTANCE, 3, 4, int.class, "order");

    /**
     * A new column needs the next id and a place at the end, since addEntity uses the array length
     * as the last property id.
     */
    @SuppressWarnings("unchecked")
    private static final Property<FavStop>[] ALL_PROPERTIES = new Property[]{id, name, stopId, order};

    @Override
    public String getEntityName() { return "FavStop"; }

    @Override
    public String getDbName() { return "FavStop"; }

    @Override
    public Class<FavStop> getEntityClass() { return FavStop.class; }

    /**
     * 5 is the highest entity id and must match MyObjectBox's lastEntityId.
     */
    @Override
    public int getEntityId() { return 5; }

    @Override
    public Property<FavStop>[] getAllProperties() { return ALL_PROPERTIES; }

    @Override
    public Property<FavStop> getIdProperty() { return id; }

    @Override
    public IdGetter<FavStop> getIdGetter() { return ID_GETTER; }

    @Override
    public CursorFactory<FavStop> getCursorFactory() { return new FavStopCursor.FavStopCursorFactory(); }

    static final class FavStopIdGetter implements IdGetter<FavStop> {
        @Override
        public long getId(FavStop entity) { return entity.getId(); }
    }

}
