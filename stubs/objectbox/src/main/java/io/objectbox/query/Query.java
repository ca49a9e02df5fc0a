// Stands in for ObjectBox's io.objectbox.query.Query on machines without its native library.
package io.objectbox.query;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import io.objectbox.Box;
import io.objectbox.Property;

/**
 * Runs its builder's conditions over the box's rows each time it is asked.
 */
public class Query<T> {

    private final Box<T> box;
    private final List<Predicate<Map<Integer, Object>>> conditions;
    private final Comparator<Map<Integer, Object>> order;
    private final QueryFilter<T> filter;
    private final Comparator<T> comparator;

    Query(Box<T> box, List<Predicate<Map<Integer, Object>>> conditions, Comparator<Map<Integer, Object>> order,
          QueryFilter<T> filter, Comparator<T> comparator) {
        this.box = box;
        this.conditions = new ArrayList<>(conditions);
        this.order = order;
        this.filter = filter;
        this.comparator = comparator;
    }

    /**
     * The matching rows in id order, or in the builder's order when ordered is true.
     */
    List<Map<Integer, Object>> rows(boolean ordered) {
        final List<Map<Integer, Object>> rows = new ArrayList<>();
        for (Map<Integer, Object> row : box.rows())
            if (conditions.stream().allMatch(condition -> condition.test(row)))
                rows.add(row);
        if (ordered && order != null)
            rows.sort(order);
        return rows;
    }

    public List<T> find() {
        final List<T> entities = new ArrayList<>();
        for (Map<Integer, Object> row : rows(true)) {
            final T entity = box.entity(row);
            if (filter == null || filter.keep(entity))
                entities.add(entity);
        }
        if (comparator != null)
            entities.sort(comparator);
        return entities;
    }

    public T findFirst() {
        final List<T> entities = find();
        return entities.isEmpty() ? null : entities.get(0);
    }

    public long[] findIds() {
        final int idProperty = box.getEntityInfo().getIdProperty().id;
        return rows(true).stream().mapToLong(row -> (Long) row.get(idProperty)).toArray();
    }

    public PropertyQuery property(Property<T> property) {
        return new PropertyQuery(this, property);
    }
}
