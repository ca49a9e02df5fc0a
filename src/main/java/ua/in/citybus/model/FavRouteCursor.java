/*
 * Writes FavRoute entities into the ObjectBox store in one collect call, flagged 3 as both the
 * first and the last part of the put. That call pairs name, routes, the route-names JSON and order
 * with property ids from FavRouteEntityInfo. The id the store used comes back from the call and is
 * set on the entity; routeIDs and routesList are not passed, so only their string forms persist.
 */
package ua.in.citybus.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class FavRouteCursor extends Cursor<FavRoute> {

    private final static FavRouteEntityInfo.FavRouteIdGetter ID_GETTER = FavRouteEntityInfo.ID_GETTER;

    private final static int NAME_OFFSET = FavRouteEntityInfo.name.id;
    private final static int ROUTES_OFFSET = FavRouteEntityInfo.routes.id;
    private final static int NAMES_JSON_OFFSET = FavRouteEntityInfo.routeNamesJSON.id;

    private final static int ORDER_OFFSET = FavRouteEntityInfo.order.id;

    public FavRouteCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, FavRouteEntityInfo.INSTANCE, boxStore);
    }

    @Override
    public final long getId(FavRoute entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(FavRoute entity) {
        int partNameIndex = 0;
        String partName = entity.getName();
        if (partName != null) partNameIndex = NAME_OFFSET;

        int partRoutesIndex = 0;
        String partRoutes = entity.getRoutes();
        if (partRoutes != null) partRoutesIndex = ROUTES_OFFSET;

        int partRouteNamesIndex = 0;
        String partRouteNames = entity.getRouteNamesJson();
        // Null strings keep id 0 and are left out of the record.
        if (partRouteNames != null) partRouteNamesIndex = NAMES_JSON_OFFSET;

        // A getId() of 0 makes the store assign a new id; any other value addresses that existing
        // record.
        long id = collect313311(cursor, entity.getId(), 3,
                partNameIndex, partName,
                partRoutesIndex, partRoutes,
                partRouteNamesIndex, partRouteNames,
                0, null,
                ORDER_OFFSET, entity.getOrder(),
                0, 0,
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
     * Factory of {@link io.objectbox.Cursor} implementations for {@link FavRoute} objects.
     */
    static final class FavRouteCursorFactory implements CursorFactory<FavRoute> {

        @Override
        public Cursor<FavRoute> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new FavRouteCursor(tx, cursor, boxStore);
        }

    }

}
