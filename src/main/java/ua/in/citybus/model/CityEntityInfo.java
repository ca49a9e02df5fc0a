/*
 * Static ObjectBox metadata for City: a singleton that describes the entity, its nineteen
 * properties, how to read an id and how to make cursors. The Property objects serve as both the
 * schema and the query handles. Their ordinals, ids and types must stay in step with CityCursor
 * and with the model built in MyObjectBox.
 */
package ua.in.citybus.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * The stored City for ObjectBox: each property with the id that CityCursor writes it under, the
 * id getter and the cursor factory. MyObjectBox builds the model from these properties.
 */
public final class CityEntityInfo implements EntityInfo<City> {

    /**
     * Declared before the properties, which take it as their entity. Static fields initialise from
     * top to bottom, so INSTANCE is already set when they are built.
     */
    public static final CityEntityInfo INSTANCE = new CityEntityInfo();

    public static final CityIdGetter ID_GETTER = new CityIdGetter();

    /**
     * The arguments are ordinal, property id, type and name; true marks this as the id property,
     * and the final "id" is its database name.
     */
    public static final Property<City> id = new Property<>(INSTANCE, 0, 1, long.class, "id", true, "id");
    /**
     * Ordinals run from 0 to 18 and ids from 1 to 19, each id one above its ordinal.
     */
    public static final Property<City> dbVersion = new Property<>(INSTANCE, 1, 2, long.class, "dbVersion");
    public static final Property<City> name = new Property<>(INSTANCE, 2, 3, String.class, "name");
    public static final Property<City> url = new Property<>(INSTANCE, 3, 4, String.class, "url");
    public static final Property<City> region = new Property<>(INSTANCE, 4, 5, String.class, "region");
    public static final Property<City> apiUrl = new Property<>(INSTANCE, 5, 6, String.class, "apiUrl");
    public static final Property<City> colorStart = new Property<>(INSTANCE, 6, 7, String.class, "colorStart");
    public static final Property<City> colorEnd = new Property<>(INSTANCE, 7, 8, String.class, "colorEnd");
    public static final Property<City> broadcastMessage = new Property<>(INSTANCE, 8, 9, String.class, "broadcastMessage");
    public static final Property<City> routes = new Property<>(INSTANCE, 9, 10, String.class, "routes");
    public static final Property<City> availability = new Property<>(INSTANCE, 10, 11, String.class, "availability");
    public static final Property<City> radius = new Property<>(INSTANCE, 11, 12, int.class, "radius");
    public static final Property<City> likesInterval = new Property<>(INSTANCE, 12, 13, int.class, "likesInterval");
    public static final Property<City> quality = new Property<>(INSTANCE, 13, 14, int.class, "quality");
    /**
     * Stored as a single byte.
     */
    public static final Property<City> display = new Property<>(INSTANCE, 14, 15, byte.class, "display");
    public static final Property<City> lat = new Property<>(INSTANCE, 15, 16, float.class, "lat");
    public static final Property<City> lng = new Property<>(INSTANCE, 16, 17, float.class, "lng");
    public static final Property<City> zoom = new Property<>(INSTANCE, 17, 18, float.class, "zoom");
    public static final Property<City> logo = new Property<>(INSTANCE, 18, 19, String.class, "logo");

    /**
     * A generic array cannot be created directly, hence the raw array and the unchecked
     * suppression. Its order follows the ordinals.
     */
    @SuppressWarnings("unchecked")
    private static final Property<City>[] ALL_PROPERTIES = new Property[]{
            id, dbVersion, name, url, region, apiUrl, colorStart, colorEnd, broadcastMessage, routes,
            availability, radius, likesInterval, quality, display, lat, lng, zoom, logo
    };

    @Override
    public String getEntityName() { return "City"; }

    @Override
    public String getDbName() { return "City"; }

    @Override
    public Class<City> getEntityClass() { return City.class; }

    /**
     * Must stay the id used for City in the model built from these properties.
     */
    @Override
    public int getEntityId() { return 1; }

    @Override
    public Property<City>[] getAllProperties() { return ALL_PROPERTIES; }

    @Override
    public Property<City> getIdProperty() { return id; }

    @Override
    public IdGetter<City> getIdGetter() { return ID_GETTER; }

    /**
     * A new factory is returned on every call.
     */
    @Override
    public CursorFactory<City> getCursorFactory() { return new CityCursor.CityCursorFactory(); }

    /**
     * Reads the id straight from the entity; in ObjectBox an id of 0 marks a City that has not
     * been stored yet.
     */
    static final class CityIdGetter implements IdGetter<City> {
        @Override
        public long getId(City entity) { return entity.getId(); }
    }

}
