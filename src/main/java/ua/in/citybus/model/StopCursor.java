/*
 * Writes a Stop into ObjectBox in two collect calls. The first, with flag 1, sends the three
 * strings and lat. The second sends lng with the entity id and flag 2, and returns the stored id,
 * which is copied back into the stop.
 */
package ua.in.citybus.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

public final class StopCursor extends Cursor<Stop> {
    private static final StopProperties.IdGetter ID_GETTER = StopProperties.ID_GETTER;
    private static final int TRACKER_ID = StopProperties.TRACKER_ID.id;
    private static final int NAME = StopProperties.NAME.id;
    private static final int LAT = StopProperties.LAT.id;
    private static final int LNG = StopProperties.LNG.id;
    private static final int ROUTES = StopProperties.ROUTES.id;

    public StopCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, StopProperties.ENTITY_INFO, boxStore);
    }

    @Override
    public final long getId(Stop stop) {
        return ID_GETTER.getId(stop);
    }

    @Override
    public final long put(Stop entity) {
        String trackerId = entity.getTrackerId();
        // A null string is given property id 0, so collect skips it.
        int trackerIdId = trackerId != null ? TRACKER_ID : 0;
        String name = entity.getName();
        int nameId = name != null ? NAME : 0;
        String routes = entity.getRoutes();
        int routesId = routes != null ? ROUTES : 0;
        Cursor.collect313311(cursor, 0L, 1, trackerIdId, trackerId, nameId, name, routesId, routes, 0, null, 0, 0L, 0, 0L,
                0, 0L, 0, 0, 0, 0, 0, 0, LAT, entity.getLat(), 0, 0.0D);
        long id = Cursor.collect313311(cursor, entity.getId(), 2, 0, null, 0, null, 0, null, 0, null, 0, 0L, 0, 0L, 0, 0L,
                0, 0, 0, 0, 0, 0, LNG, entity.getLng(), 0, 0.0D);
        // Keeps the entity tied to its stored record, so a later put updates that record.
        entity.setId(id);
        return id;
    }

    /**
     * Lets ObjectBox create this cursor for each transaction handle.
     */
    static final class StopFactory implements io.objectbox.internal.CursorFactory<Stop> {
        @Override
        public Cursor<Stop> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new StopCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
