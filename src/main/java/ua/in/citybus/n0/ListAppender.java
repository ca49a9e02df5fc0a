package ua.in.citybus.n0;

import c.a.r.b_2;

import java.util.List;

/**
 * Stateless shared combiner: passes both lists to access$500 and returns the first.
 */
public final class ListAppender implements b_2 {
    public static final ListAppender INSTANCE = new ListAppender();

    private ListAppender() {
    }

    @Override
    public final Object a(Object obj, Object obj2) {
        List list = (List) obj;
        SearchMapFragment.access$500(list, (List) obj2);
        return list;
    }
}
