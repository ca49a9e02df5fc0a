// Stands in for ObjectBox's io.objectbox.query.PropertyQuery on machines without its native
// library.
package io.objectbox.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import io.objectbox.Property;

/**
 * The values of one property over a query's matches, taken in id order whatever the query's
 * order. Distinct values come last-found first, as ObjectBox gives a few distinct values.
 */
public class PropertyQuery {

    private final Query<?> query;
    private final Property<?> property;
    private boolean distinct;

    PropertyQuery(Query<?> query, Property<?> property) {
        this.query = query;
        this.property = property;
    }

    public PropertyQuery distinct() {
        distinct = true;
        return this;
    }

    public int[] findInts() {
        final Collection<Integer> values = distinct ? new LinkedHashSet<>() : new ArrayList<>();
        for (Map<Integer, Object> row : query.rows(false))
            if (row.containsKey(property.id))
                values.add(((Number) row.get(property.id)).intValue());
        final List<Integer> found = new ArrayList<>(values);
        if (distinct)
            Collections.reverse(found);
        return found.stream().mapToInt(Integer::intValue).toArray();
    }
}
