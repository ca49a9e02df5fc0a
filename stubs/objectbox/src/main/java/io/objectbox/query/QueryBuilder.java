// Stands in for ObjectBox's io.objectbox.query.QueryBuilder on machines without its native library.
package io.objectbox.query;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import io.objectbox.Box;
import io.objectbox.Property;

/**
 * Conditions are joined with AND, except that or() joins the last one with the next. Orders apply
 * in the order given, and rows that tie stay in id order. Strings order with only A-Z folded to
 * lower case, and a missing value comes first in either direction. sort and filter then work on
 * the entities.
 */
public class QueryBuilder<T> {

    private final Box<T> box;
    private final List<Predicate<Map<Integer, Object>>> conditions = new ArrayList<>();
    private boolean orNext;
    private Comparator<Map<Integer, Object>> order;
    private QueryFilter<T> filter;
    private Comparator<T> comparator;

    public QueryBuilder(Box<T> box) {
        this.box = box;
    }

    public Query<T> build() {
        return new Query<>(box, conditions, order, filter, comparator);
    }

    public QueryBuilder<T> order(Property<T> property) {
        return order(property, false);
    }

    public QueryBuilder<T> orderDesc(Property<T> property) {
        return order(property, true);
    }

    private QueryBuilder<T> order(Property<T> property, boolean descending) {
        final Comparator<Map<Integer, Object>> byProperty = (row1, row2) -> {
            final Object value1 = row1.get(property.id), value2 = row2.get(property.id);
            if (value1 == null || value2 == null)
                return value1 == null ? (value2 == null ? 0 : -1) : 1;
            final int result = compare(value1, value2);
            return descending ? -result : result;
        };
        order = order == null ? byProperty : order.thenComparing(byProperty);
        return this;
    }

    private static int compare(Object value1, Object value2) {
        if (value1 instanceof String) {
            final String string1 = (String) value1, string2 = (String) value2;
            for (int i = 0; i < string1.length() && i < string2.length(); i++) {
                final int difference = lowerAscii(string1.charAt(i)) - lowerAscii(string2.charAt(i));
                if (difference != 0)
                    return difference;
            }
            return string1.length() - string2.length();
        }
        if (value1 instanceof Float || value1 instanceof Double)
            return Double.compare(((Number) value1).doubleValue(), ((Number) value2).doubleValue());
        return Long.compare(((Number) value1).longValue(), ((Number) value2).longValue());
    }

    private static char lowerAscii(char c) {
        return c >= 'A' && c <= 'Z' ? (char) (c + ('a' - 'A')) : c;
    }

    public QueryBuilder<T> sort(Comparator<T> comparator) {
        this.comparator = comparator;
        return this;
    }

    public QueryBuilder<T> filter(QueryFilter<T> filter) {
        this.filter = filter;
        return this;
    }

    public QueryBuilder<T> or() {
        // ObjectBox throws IllegalStateException when or() has no previous condition or another
        // operator is pending. Here, with no previous condition, the next condition is simply
        // added alone, and calling or() again has no further effect.
        orNext = true;
        return this;
    }

    public QueryBuilder<T> isNull(Property<T> property) {
        return where(row -> !row.containsKey(property.id));
    }

    public QueryBuilder<T> equal(Property<T> property, long value) {
        return where(row -> row.containsKey(property.id) && asLong(row, property) == value);
    }

    public QueryBuilder<T> notEqual(Property<T> property, long value) {
        return where(row -> row.containsKey(property.id) && asLong(row, property) != value);
    }

    public QueryBuilder<T> equal(Property<T> property, boolean value) {
        return equal(property, value ? 1 : 0);
    }

    public QueryBuilder<T> in(Property<T> property, long[] values) {
        return where(row -> {
            if (row.containsKey(property.id))
                for (long value : values)
                    if (asLong(row, property) == value)
                        return true;
            return false;
        });
    }

    public QueryBuilder<T> in(Property<T> property, int[] values) {
        final long[] longValues = new long[values.length];
        for (int i = 0; i < values.length; i++)
            longValues[i] = values[i];
        return in(property, longValues);
    }

    /**
     * Both ends are included, in either order. A float property is compared with the ends
     * rounded to float.
     */
    public QueryBuilder<T> between(Property<T> property, double value1, double value2) {
        final boolean isFloat = property.type == float.class;
        final double low = isFloat ? (float) Math.min(value1, value2) : Math.min(value1, value2);
        final double high = isFloat ? (float) Math.max(value1, value2) : Math.max(value1, value2);
        return where(row -> {
            final Object value = row.get(property.id);
            return value != null && ((Number) value).doubleValue() >= low && ((Number) value).doubleValue() <= high;
        });
    }

    private static long asLong(Map<Integer, Object> row, Property<?> property) {
        return ((Number) row.get(property.id)).longValue();
    }

    private QueryBuilder<T> where(Predicate<Map<Integer, Object>> condition) {
        if (orNext && !conditions.isEmpty()) {
            final Predicate<Map<Integer, Object>> last = conditions.remove(conditions.size() - 1);
            conditions.add(last.or(condition));
        } else {
            conditions.add(condition);
        }
        orNext = false;
        return this;
    }
}
