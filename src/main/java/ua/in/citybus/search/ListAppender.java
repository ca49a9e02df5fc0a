package ua.in.citybus.search;

import io.reactivex.functions.BiFunction;

import java.util.List;

/**
 * Stateless shared combiner: appends the second list to the first and returns the first.
 */
public final class ListAppender implements BiFunction<List, List, List> {
    public static final ListAppender INSTANCE = new ListAppender();

    private ListAppender() {
    }

    @Override
    public final List apply(List list, List other) {
        list.addAll(other);
        return list;
    }
}
