// Stands in for ObjectBox's io.objectbox.model.PropertyFlags on machines without its native
// library.
package io.objectbox.model;

public final class PropertyFlags {
    /** The property is the entity's id. */
    public static final int ID = 1;
    /** The property is never null. */
    public static final int NOT_NULL = 4;
    /** The id comes with the entity; 0 still asks the store for a new one. */
    public static final int ID_SELF_ASSIGNABLE = 128;

    private PropertyFlags() {
    }
}
