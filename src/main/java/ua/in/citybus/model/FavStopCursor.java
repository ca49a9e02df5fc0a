/*
 * Writes FavStop entities in a single collect call flagged 3, storing name, stopId and order under
 * ids from FavStopEntityInfo. It then sets the id the store returned on the entity, so later puts
 * update the same record.
 */
package ua.in.citybus.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class FavStopCursor extends Cursor<FavStop> {

    private final static FavStopEntityInfo.FavStopIdGetter ID_GETTER = FavStopEntityInfo.ID_GETTER;

    private final static int NAME_OFFSET = FavStopEntityInfo.name.id;
    private final static int STOP_ID_OFFSET = FavStopEntityInfo.stopId.id;
    private final static int ORDER_OFFSET = FavStopEntityInfo.order.id;

    public FavStopCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, FavStopEntityInfo.INSTANCE, boxStore);
    }

    @Override
    public final long getId(FavStop entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(FavStop entity) {
        int partNameIndex = 0;
        String partName = entity.getName();
        // A null name keeps id 0 and is omitted rather than stored as null.
        if (partName != null) partNameIndex = NAME_OFFSET;

        // stopId and order take the first two long slots, and every unused string, byte-array and
        // numeric slot carries id 0.
        long id = collect313311(cursor, entity.getId(), 3,
                partNameIndex, partName,
                0, null,
                0, null,
                0, null,
                STOP_ID_OFFSET, entity.getStopId(),
                ORDER_OFFSET, entity.getOrder(),
                0, 0,
                0, 0,
                0, 0,
                0, 0,
                0, 0,
                0, 0);
        entity.setId(id);

        return id;
    }

    /**
     * Factory of {@link io.objectbox.Cursor} implementations for {@link FavStop} objects.
     */
    static final class FavStopCursorFactory implements CursorFactory<FavStop> {

        @Override
        public Cursor<FavStop> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new FavStopCursor(tx, cursor, boxStore);
        }

    }

}
