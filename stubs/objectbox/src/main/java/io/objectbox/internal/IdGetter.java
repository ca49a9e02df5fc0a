// Stands in for ObjectBox's io.objectbox.internal.IdGetter on machines without its native library.
package io.objectbox.internal;

/**
 * Reads an entity's id.
 */
public interface IdGetter<T> {
    long getId(T entity);
}
