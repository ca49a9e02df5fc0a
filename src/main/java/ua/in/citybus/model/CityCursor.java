/*
 * Writes City entities into the ObjectBox store. put reads each field through City's getters and
 * hands them to four collect calls in a fixed order, pairing each value with its property id from
 * CityEntityInfo. The first call is flagged as the start of the put; only the last one carries the
 * entity's id and returns the id the store used, which put then writes back into the entity.
 * CityCursorFactory lets the store create this cursor for a transaction.
 */
package ua.in.citybus.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class CityCursor extends Cursor<City> {

    private final static CityEntityInfo.CityIdGetter ID_GETTER = CityEntityInfo.ID_GETTER;

    /**
     * Property ids for the stored fields are read once from CityEntityInfo; any slot passed with
     * id 0 is ignored.
     */
    private final static int NAME_OFFSET = CityEntityInfo.name.id;
    private final static int REGION_OFFSET = CityEntityInfo.region.id;
    private final static int URL_OFFSET = CityEntityInfo.url.id;
    private final static int API_URL_OFFSET = CityEntityInfo.apiUrl.id;
    private final static int COLOR_START_OFFSET = CityEntityInfo.colorStart.id;
    private final static int LOGO_OFFSET = CityEntityInfo.logo.id;
    private final static int COLOR_END_OFFSET = CityEntityInfo.colorEnd.id;
    private final static int BROADCAST_OFFSET = CityEntityInfo.broadcastMessage.id;
    private final static int ROUTES_OFFSET = CityEntityInfo.routes.id;
    private final static int AVAILABILITY_OFFSET = CityEntityInfo.availability.id;
    private final static int DB_VERSION_OFFSET = CityEntityInfo.dbVersion.id;
    private final static int RADIUS_OFFSET = CityEntityInfo.radius.id;
    private final static int LIKES_OFFSET = CityEntityInfo.likesInterval.id;
    private final static int QUALITY_OFFSET = CityEntityInfo.quality.id;
    private final static int DISPLAY_OFFSET = CityEntityInfo.display.id;
    private final static int LAT_OFFSET = CityEntityInfo.lat.id;
    private final static int LNG_OFFSET = CityEntityInfo.lng.id;
    private final static int ZOOM_OFFSET = CityEntityInfo.zoom.id;

    public CityCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, CityEntityInfo.INSTANCE, boxStore);
    }

    @Override
    public final long getId(City entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(City entity) {
        int partNameIndex = 0;
        String partName = entity.getName();
        // A null string keeps id 0, so the property is left out of the record instead of being
        // written as null; every string below follows the same rule.
        if (partName != null) partNameIndex = NAME_OFFSET;

        int partRegionIndex = 0;
        String partRegion = entity.getRegion();
        if (partRegion != null) partRegionIndex = REGION_OFFSET;

        int partUrlIndex = 0;
        String partUrl = entity.getUrl();
        if (partUrl != null) partUrlIndex = URL_OFFSET;

        int partApiUrlIndex = 0;
        String partApiUrl = entity.getApiUrl();
        if (partApiUrl != null) partApiUrlIndex = API_URL_OFFSET;

        // The digits in each collect name count the slots for each value type, here four strings;
        // flag 1 marks this as the first call of one put.
        collect400000(cursor, 0, 1,
                partNameIndex, partName,
                partRegionIndex, partRegion,
                partUrlIndex, partUrl,
                partApiUrlIndex, partApiUrl);

        int partLogoIndex = 0;
        String partLogo = entity.getLogo();
        if (partLogo != null) partLogoIndex = LOGO_OFFSET;

        int partColorStartIndex = 0;
        String partColorStart = entity.getColorStart();
        if (partColorStart != null) partColorStartIndex = COLOR_START_OFFSET;

        int partColorEndIndex = 0;
        String partColorEnd = entity.getColorEnd();
        if (partColorEnd != null) partColorEndIndex = COLOR_END_OFFSET;

        int partBroadcastIndex = 0;
        String partBroadcast = entity.getBroadcastMessage();
        if (partBroadcast != null) partBroadcastIndex = BROADCAST_OFFSET;
        // Flag 0 makes this a middle call that only adds properties to the record begun above.
        collect400000(cursor, 0, 0,
                partLogoIndex, partLogo,
                partColorStartIndex, partColorStart,
                partColorEndIndex, partColorEnd,
                partBroadcastIndex, partBroadcast);

        int partRoutesIndex = 0;
        String partRoutes = entity.getRoutes();
        if (partRoutes != null) partRoutesIndex = ROUTES_OFFSET;

        int partAvailabilityIndex = 0;
        String partAvailability = entity.getAvailability();
        if (partAvailability != null) partAvailabilityIndex = AVAILABILITY_OFFSET;

        // Fills two strings and leaves the next string and byte-array slots empty. It then takes
        // dbVersion, radius and likesInterval in the long slots, quality and display in int slots,
        // and lat in the float slot.
        collect313311(cursor, 0, 0,
                partRoutesIndex, partRoutes,
                partAvailabilityIndex, partAvailability,
                0, null,
                0, null,
                DB_VERSION_OFFSET, entity.getDbVersion(),
                RADIUS_OFFSET, entity.getRadius(),
                LIKES_OFFSET, entity.getLikesInterval(),
                QUALITY_OFFSET, entity.getQuality(),
                DISPLAY_OFFSET, entity.getDisplay(),
                0, 0,
                LAT_OFFSET, entity.getLat(),
                0, 0);

        // Flag 2 completes the put. The entity id is passed here, with 0 for a new City, and the
        // id actually stored is returned; lng and zoom fill the float slots.
        long id = collect002033(cursor, entity.getId(), 2,
                0, 0,
                0, 0,
                LNG_OFFSET, entity.getLng(),
                ZOOM_OFFSET, entity.getZoom(),
                0, 0,
                0, 0,
                0, 0,
                0, 0);
        // Writing the id back makes a later put of the same object update that record rather than
        // insert a new one.
        entity.setId(id);

        return id;
    }

    /**
     * Factory of {@link io.objectbox.Cursor} implementations for {@link City} objects.
     */
    static final class CityCursorFactory implements CursorFactory<City> {

        @Override
        public Cursor<City> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new CityCursor(tx, cursor, boxStore);
        }

    }

}
