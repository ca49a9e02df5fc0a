// Stands in for ObjectBox's io.objectbox.Box on machines without its native library.
package io.objectbox;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.objectbox.query.QueryBuilder;

/**
 * The stored objects of one entity class. Puts go through the entity's hand-written cursor; reads
 * make an entity with its no-argument constructor and set the field that each property names.
 */
public class Box<T> {

    private final BoxStore store;
    private final EntityInfo<T> info;
    private final Property<T>[] properties;
    private final Field[] fields;
    private final Constructor<T> constructor;

    Box(BoxStore store, EntityInfo<T> info) {
        this.store = store;
        this.info = info;
        this.properties = info.getAllProperties();
        this.fields = new Field[properties.length];
        try {
            for (int i = 0; i < properties.length; i++) {
                fields[i] = info.getEntityClass().getDeclaredField(properties[i].name);
                fields[i].setAccessible(true);
            }
            constructor = info.getEntityClass().getDeclaredConstructor();
            constructor.setAccessible(true);
        } catch (NoSuchFieldException | NoSuchMethodException e) {
            throw new IllegalStateException(info.getEntityName() + " does not fit its properties", e);
        }
    }

    public EntityInfo<T> getEntityInfo() {
        return info;
    }

    public T get(long id) {
        synchronized (store) {
            final HashMap<Integer, Object> row = store.table(info).get(id);
            return row == null ? null : entity(row);
        }
    }

    public List<T> getAll() {
        final List<T> entities = new ArrayList<>();
        for (Map<Integer, Object> row : rows())
            entities.add(entity(row));
        return entities;
    }

    public long count() {
        synchronized (store) {
            return store.table(info).size();
        }
    }

    public boolean isEmpty() {
        return count() == 0;
    }

    public long put(T entity) {
        return putAll(Collections.singletonList(entity));
    }

    public void put(Collection<T> entities) {
        putAll(entities);
    }

    /**
     * All in one transaction; returns the id of the last entity.
     */
    private long putAll(Collection<T> entities) {
        synchronized (store) {
            store.checkOpen();
            final Transaction tx = new Transaction(store, info);
            final Cursor<T> cursor = info.getCursorFactory().createCursor(tx, Cursor.nextHandle(), store);
            long id = 0;
            try {
                for (T entity : entities)
                    id = cursor.put(entity);
            } finally {
                cursor.close();
            }
            tx.commit();
            return id;
        }
    }

    public boolean remove(long id) {
        synchronized (store) {
            final boolean removed = store.table(info).remove(id) != null;
            store.save();
            return removed;
        }
    }

    public boolean remove(T entity) {
        return remove(info.getIdGetter().getId(entity));
    }

    public void removeByIds(Collection<Long> ids) {
        synchronized (store) {
            store.table(info).keySet().removeAll(ids);
            store.save();
        }
    }

    public void removeAll() {
        synchronized (store) {
            store.table(info).clear();
            store.save();
        }
    }

    public QueryBuilder<T> query() {
        return new QueryBuilder<>(this);
    }

    /**
     * For the stand-in's queries: a copy of the stored rows (property id to value) in id order.
     */
    public List<Map<Integer, Object>> rows() {
        synchronized (store) {
            return new ArrayList<>(store.table(info).values());
        }
    }

    /**
     * For the stand-in's queries: a new entity holding a row's values. A property without a value
     * leaves an object field null and a primitive one as the constructor set it.
     */
    public T entity(Map<Integer, Object> row) {
        try {
            final T entity = constructor.newInstance();
            for (int i = 0; i < properties.length; i++) {
                final Object value = row.get(properties[i].id);
                if (value != null || !fields[i].getType().isPrimitive())
                    fields[i].set(entity, value);
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not make a " + info.getEntityName(), e);
        }
    }
}
