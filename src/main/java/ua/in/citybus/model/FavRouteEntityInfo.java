/*
 * Describes the stored FavRoute to ObjectBox: each Property field holds an ordinal, a property id,
 * a Java type and a name. ALL_PROPERTIES lists the fields in id order, and MyObjectBox.addEntity
 * reads them to build the model entity. INSTANCE is declared first because every Property
 * constructor receives it, and static fields initialise in text order.
 */
package ua.in.citybus.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * The stored FavRoute for ObjectBox: each property with the id that FavRouteCursor writes it
 * under, the id getter and the cursor factory. The store assigns the ids.
 */
public final class FavRouteEntityInfo implements EntityInfo<FavRoute> {

    public static final FavRouteEntityInfo INSTANCE = new FavRouteEntityInfo();

    public static final FavRouteIdGetter ID_GETTER = new FavRouteIdGetter();

    /**
     * Ordinal 0 and property id 1, and true marks it as the id. MyObjectBox gives FavRoute no
     * ID_SELF_ASSIGNABLE flag, so the store hands out a new id on put.
     */
    public static final Property<FavRoute> id = new Property<>(INSTANCE, 0, 1, long.class, "id", true, "id");
    public static final Property<FavRoute> order = new Property<>(INSTANCE, 1, 2, int.class, "order");
    public static final Property<FavRoute> name = new Property<>(INSTANCE, 2, 3, String.class, "name");
    public static final Property<FavRoute> routes = new Property<>(INSTANCE, 3, 4, String.class, "routes");
    public static final Property<FavRoute> routeNamesJSON = new Property<>(INSTANCE, 4, 5, String.class, "routeNamesJSON");

    /**
     * The ids run 1 to 5 with no gap, and addEntity takes the array length as the last property
     * id, so a new property goes at the end with the next id.
     */
    @SuppressWarnings("unchecked")
    private static final Property<FavRoute>[] ALL_PROPERTIES = new Property[]{id, order, name, routes, routeNamesJSON};

    @Override
    public String getEntityName() { return "FavRoute"; }

    @Override
    public String getDbName() { return "FavRoute"; }

    @Override
    public Class<FavRoute> getEntityClass() { return FavRoute.class; }

    /**
     * Entity id 4 is also the base of every uid MyObjectBox derives for this entity.
     */
    @Override
    public int getEntityId() { return 4; }

    @Override
    public Property<FavRoute>[] getAllProperties() { return ALL_PROPERTIES; }

    @Override
    public Property<FavRoute> getIdProperty() { return id; }

    @Override
    public IdGetter<FavRoute> getIdGetter() { return ID_GETTER; }

    @Override
    public CursorFactory<FavRoute> getCursorFactory() { return new FavRouteCursor.FavRouteCursorFactory(); }

    static final class FavRouteIdGetter implements IdGetter<FavRoute> {
        @Override
        public long getId(FavRoute entity) { return entity.getId(); }
    }

}
