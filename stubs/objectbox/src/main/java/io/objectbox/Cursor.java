// Stands in for ObjectBox's io.objectbox.Cursor on machines without its native library.
package io.objectbox;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of the hand-written cursors. Their put passes an entity's values to the static collect
 * methods as pairs of property id and value (id 0 leaves a slot unused), over one or more calls:
 * flag 1 starts a row, and flag 2 ends it with the entity's id and returns the id it is stored
 * under. The handle names the cursor that a call belongs to.
 */
public abstract class Cursor<T> {

    private static final Map<Long, Cursor<?>> OPEN_CURSORS = new ConcurrentHashMap<>();
    private static final AtomicLong HANDLES = new AtomicLong();

    protected final Transaction tx;
    protected final long cursor;
    protected final EntityInfo<T> entityInfo;
    protected final BoxStore boxStoreForEntities;
    private HashMap<Integer, Object> row;

    protected Cursor(Transaction tx, long cursor, EntityInfo<T> entityInfo, BoxStore boxStore) {
        this.tx = tx;
        this.cursor = cursor;
        this.entityInfo = entityInfo;
        this.boxStoreForEntities = boxStore;
        OPEN_CURSORS.put(cursor, this);
    }

    static long nextHandle() {
        return HANDLES.incrementAndGet();
    }

    protected abstract long getId(T entity);

    public abstract long put(T entity);

    /**
     * ObjectBox's close frees the native cursor. Here it only drops the handle, and after that the
     * collect methods fail for it.
     */
    public void close() {
        OPEN_CURSORS.remove(cursor);
    }

    /**
     * ObjectBox declares the collect methods native, so they write straight to its database. Here
     * they look up the cursor by its handle and add the pairs to that cursor's pending row in
     * Java. A handle that was closed or never opened is not in the map, so the call fails with a
     * NullPointerException.
     */
    protected static long collect313311(long cursor, long keyIfComplete, int flags,
                                        int idStr1, String valueStr1, int idStr2, String valueStr2,
                                        int idStr3, String valueStr3, int idBytes, byte[] valueBytes,
                                        int idLong1, long valueLong1, int idLong2, long valueLong2,
                                        int idLong3, long valueLong3, int idInt1, int valueInt1,
                                        int idInt2, int valueInt2, int idInt3, int valueInt3,
                                        int idFloat, float valueFloat, int idDouble, double valueDouble) {
        return OPEN_CURSORS.get(cursor).collect(keyIfComplete, flags, idStr1, valueStr1, idStr2, valueStr2,
                idStr3, valueStr3, idBytes, valueBytes, idLong1, valueLong1, idLong2, valueLong2, idLong3, valueLong3,
                idInt1, valueInt1, idInt2, valueInt2, idInt3, valueInt3, idFloat, valueFloat, idDouble, valueDouble);
    }

    protected static long collect400000(long cursor, long keyIfComplete, int flags,
                                        int idStr1, String valueStr1, int idStr2, String valueStr2,
                                        int idStr3, String valueStr3, int idStr4, String valueStr4) {
        return OPEN_CURSORS.get(cursor).collect(keyIfComplete, flags, idStr1, valueStr1, idStr2, valueStr2,
                idStr3, valueStr3, idStr4, valueStr4);
    }

    protected static long collect002033(long cursor, long keyIfComplete, int flags,
                                        int idLong1, long valueLong1, int idLong2, long valueLong2,
                                        int idFloat1, float valueFloat1, int idFloat2, float valueFloat2,
                                        int idFloat3, float valueFloat3, int idDouble1, double valueDouble1,
                                        int idDouble2, double valueDouble2, int idDouble3, double valueDouble3) {
        return OPEN_CURSORS.get(cursor).collect(keyIfComplete, flags, idLong1, valueLong1, idLong2, valueLong2,
                idFloat1, valueFloat1, idFloat2, valueFloat2, idFloat3, valueFloat3,
                idDouble1, valueDouble1, idDouble2, valueDouble2, idDouble3, valueDouble3);
    }

    /**
     * Numbers are kept as their property's type, whatever slot brought them; null values are
     * left out, so they read back as null.
     */
    private long collect(long keyIfComplete, int flags, Object... idsAndValues) {
        if ((flags & 1) != 0)
            row = new HashMap<>();
        for (int i = 0; i < idsAndValues.length; i += 2) {
            final int id = (Integer) idsAndValues[i];
            final Object value = idsAndValues[i + 1];
            if (id != 0 && value != null)
                row.put(id, value instanceof Number ? asType(property(id).type, (Number) value) : value);
        }
        return (flags & 2) != 0 ? tx.put(keyIfComplete, row) : 0;
    }

    private Property<T> property(int id) {
        for (Property<T> property : entityInfo.getAllProperties())
            if (property.id == id)
                return property;
        throw new IllegalArgumentException(entityInfo.getEntityName() + " has no property with id " + id);
    }

    private static Object asType(Class<?> type, Number value) {
        if (type == long.class)
            return value.longValue();
        if (type == int.class)
            return value.intValue();
        if (type == byte.class)
            return value.byteValue();
        if (type == float.class)
            return value.floatValue();
        return value;
    }
}
