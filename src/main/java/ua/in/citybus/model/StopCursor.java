package ua.in.citybus.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

/**
 * Writes Stop rows for the store.
 */
public final class StopCursor extends Cursor<Stop> {
    private static final StopProperties.IdGetter ID_GETTER = StopProperties.ID_GETTER;
    private static final int TRACKER_ID = StopProperties.TRACKER_ID.d;
    private static final int NAME = StopProperties.NAME.d;
    private static final int LAT = StopProperties.LAT.d;
    private static final int LNG = StopProperties.LNG.d;
    private static final int ROUTES = StopProperties.ROUTES.d;

    public StopCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, StopProperties.ENTITY_INFO, boxStore);
    }

    @Override
    public final long r(Stop stop) {
        return ID_GETTER.a(stop);
    }

    @Override
    public final long Q(Stop entity) {
        String trackerId = entity.getTrackerId();
        int trackerIdId = trackerId != null ? TRACKER_ID : 0;
        String name = entity.getName();
        int nameId = name != null ? NAME : 0;
        String routes = entity.getRoutes();
        int routesId = routes != null ? ROUTES : 0;
        // The first call carries flag 1 and all three strings. LAT takes this call's only float
        // slot.
        Cursor.collect313311(this.e, 0L, 1, trackerIdId, trackerId, nameId, name, routesId, routes, 0, null, 0, 0L, 0, 0L,
                0, 0L, 0, 0, 0, 0, 0, 0, LAT, entity.getLat(), 0, 0.0D);
        // LNG needs a second call because each call has one float slot. Flag 2 ends the put, and
        // the returned id is written back to the entity.
        long id = Cursor.collect313311(this.e, entity.getId(), 2, 0, null, 0, null, 0, null, 0, null, 0, 0L, 0, 0L, 0, 0L,
                0, 0, 0, 0, 0, 0, LNG, entity.getLng(), 0, 0.0D);
        entity.setId(id);
        return id;
    }

    static final class StopFactory implements io.objectbox.k.b_2<Stop> {
        @Override
        public Cursor<Stop> a(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new StopCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
