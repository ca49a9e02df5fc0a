// Stands in for ObjectBox's io.objectbox.Transaction on machines without its native library.
package io.objectbox;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One write to one entity's rows. The rows that its cursor completes wait here, and commit stores
 * them all, so a put that fails half-way stores nothing.
 */
public class Transaction {

    private final BoxStore store;
    private final EntityInfo<?> entityInfo;
    private final Map<Long, HashMap<Integer, Object>> rows = new LinkedHashMap<>();
    private long sequence;

    Transaction(BoxStore store, EntityInfo<?> entityInfo) {
        this.store = store;
        this.entityInfo = entityInfo;
        this.sequence = store.sequence(entityInfo);
    }

    /**
     * Id 0 takes the next id of the sequence. Any other id is kept; one past the sequence is
     * refused unless the entity's ids are self-assignable, and then it moves the sequence on.
     */
    long put(long id, HashMap<Integer, Object> row) {
        if (id == 0) {
            id = ++sequence;
        } else if (id > sequence) {
            if (!store.isIdSelfAssignable(entityInfo))
                throw new IllegalArgumentException("ID " + id + " of " + entityInfo.getEntityName()
                        + " is past the store's ID sequence " + sequence + "; put new objects with ID 0");
            sequence = id;
        }
        row.put(entityInfo.getIdProperty().id, id);
        rows.put(id, row);
        return id;
    }

    void commit() {
        store.commit(entityInfo, rows, sequence);
    }
}
