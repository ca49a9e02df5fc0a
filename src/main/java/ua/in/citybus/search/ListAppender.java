package ua.in.citybus.search;

import io.reactivex.functions.BiFunction;

import java.util.List;

/**
 * Stateless shared combiner: appends the second list to the first and returns the first.
 */
public final class ListAppender implements BiFunction {
    public static final ListAppender INSTANCE = new ListAppender();

    private ListAppender() {
    }

    @Override
    public final Object apply(Object obj, Object obj2) {
        List list = (List) obj;
        list.addAll((List) obj2);
        return list;
    }
}
