// Stands in for ObjectBox's io.objectbox.model.EntityFlags on machines without its native library.
package io.objectbox.model;

public final class EntityFlags {
    /** Entities are made with their no-argument constructor. */
    public static final int USE_NO_ARG_CONSTRUCTOR = 1;

    private EntityFlags() {
    }
}
