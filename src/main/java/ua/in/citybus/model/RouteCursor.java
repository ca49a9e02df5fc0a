/*
 * Writes a Route into the ObjectBox store: put reads each stored property through the Route
 * getters and passes the values to the native cursor in a chain of collect calls. The first call
 * carries flag 1 to open the record and the middle calls carry 0. The last call carries the entity
 * id with flag 2 to finish the record and returns the stored id, which is copied back into the
 * entity. Property ids are read once from RouteProperties, and any slot given id 0 is left out.
 */
package ua.in.citybus.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

public final class RouteCursor extends Cursor<Route> {
    /**
     * Property ids are resolved once when the class loads and reused by every put.
     */
    private static final RouteProperties.IdGetter ID_GETTER = RouteProperties.ID_GETTER;
    private static final int TRACKER_ID = RouteProperties.TRACKER_ID.id;
    private static final int TYPE = RouteProperties.TYPE.id;
    private static final int NAME = RouteProperties.NAME.id;
    private static final int NAME_NUMERIC = RouteProperties.NAME_NUMERIC.id;
    private static final int PRICE = RouteProperties.PRICE.id;
    private static final int PRICE_MIN = RouteProperties.PRICE_MIN.id;
    private static final int INTERVAL_MIN = RouteProperties.INTERVAL_MIN.id;
    private static final int INTERVAL_MAX = RouteProperties.INTERVAL_MAX.id;
    private static final int MIDPOINT = RouteProperties.MIDPOINT.id;
    private static final int POINTS = RouteProperties.POINTS.id;
    private static final int STOPS_FORWARD = RouteProperties.STOPS_FORWARD.id;
    private static final int STOPS_BACKWARD = RouteProperties.STOPS_BACKWARD.id;
    private static final int LENGTH_FORWARD = RouteProperties.LENGTH_FORWARD.id;
    private static final int LENGTH_BACKWARD = RouteProperties.LENGTH_BACKWARD.id;
    private static final int WORK_START = RouteProperties.WORK_START.id;
    private static final int WORK_END = RouteProperties.WORK_END.id;
    private static final int DESCRIPTION = RouteProperties.DESCRIPTION.id;
    private static final int AVG_SPEED = RouteProperties.AVG_SPEED.id;
    private static final int DISABLED = RouteProperties.DISABLED.id;
    private static final int NOTE = RouteProperties.NOTE.id;
    private static final int ZONE = RouteProperties.ZONE.id;

    public RouteCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, RouteProperties.ENTITY_INFO, boxStore);
    }

    @Override
    public final long getId(Route route) {
        return ID_GETTER.getId(route);
    }

    @Override
    public final long put(Route entity) {
        String name = entity.getName();
        // A null string gets property id 0, which makes collect skip that slot, so a null value is
        // not written.
        int nameId = name != null ? NAME : 0;
        String points = entity.getPoints();
        int pointsId = points != null ? POINTS : 0;
        String stopsForward = entity.getStopsForward();
        int stopsForwardId = stopsForward != null ? STOPS_FORWARD : 0;
        String stopsBackward = entity.getStopsBackward();
        int stopsBackwardId = stopsBackward != null ? STOPS_BACKWARD : 0;
        // Opens the record with key 0 and flag 1 and sends the first four strings.
        Cursor.collect400000(cursor, 0L, 1, nameId, name, pointsId, points, stopsForwardId, stopsForward, stopsBackwardId, stopsBackward);
        String workStart = entity.getWorkStart();
        int workStartId = workStart != null ? WORK_START : 0;
        String workEnd = entity.getWorkEnd();
        int workEndId = workEnd != null ? WORK_END : 0;
        String description = entity.getDescription();
        int descriptionId = description != null ? DESCRIPTION : 0;
        String note = entity.getNote();
        int noteId = note != null ? NOTE : 0;
        Cursor.collect400000(cursor, 0L, 0, workStartId, workStart, workEndId, workEnd, descriptionId, description, noteId, note);
        String zone = entity.getZone();
        int zoneId = zone != null ? ZONE : 0;
        // Mixed slots: zone goes in a string slot, trackerId, type and nameNumeric in the long
        // slots, the two intervals and midpoint in the int slots, and price in the float slot.
        // Unused slots get id 0.
        Cursor.collect313311(cursor, 0L, 0, zoneId, zone, 0, null, 0, null, 0, null, TRACKER_ID, entity.getTrackerId(), TYPE, entity.getType(), NAME_NUMERIC, entity.getNameNumeric(), INTERVAL_MIN, entity.getIntervalMin(), INTERVAL_MAX, entity.getIntervalMax(), MIDPOINT, entity.getMidpoint(), PRICE, entity.getPrice(), 0, 0.0D);
        // disabled goes in a long slot, and the minimum price and both lengths go in float slots.
        Cursor.collect002033(cursor, 0L, 0, DISABLED, entity.getDisabled(), 0, 0L, PRICE_MIN, entity.getPriceMin(), LENGTH_FORWARD, entity.getLengthForward(), LENGTH_BACKWARD, entity.getLengthBackward(), 0, 0.0D, 0, 0.0D, 0, 0.0D);
        // The final call passes the entity id with flag 2. An id of 0 makes the store assign a new
        // id, and the returned value is the id actually stored.
        long id = Cursor.collect313311(cursor, entity.getId(), 2, 0, null, 0, null, 0, null, 0, null, 0, 0L, 0, 0L, 0, 0L, 0, 0, 0, 0, 0, 0, AVG_SPEED, entity.getAvgSpeed(), 0, 0.0D);
        // Storing the id back means a later put of the same object updates that record instead of
        // adding another one.
        entity.setId(id);
        return id;
    }

    /**
     * Lets ObjectBox create this cursor for each transaction handle.
     */
    static final class RouteFactory implements io.objectbox.internal.CursorFactory<Route> {
        @Override
        public Cursor<Route> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new RouteCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
