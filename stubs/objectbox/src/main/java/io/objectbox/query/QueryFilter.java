// Stands in for ObjectBox's io.objectbox.query.QueryFilter on machines without its native library.
package io.objectbox.query;

/**
 * Keeps or drops each entity that a query's conditions matched.
 */
public interface QueryFilter<T> {
    boolean keep(T entity);
}
