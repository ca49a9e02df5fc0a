// Stands in for ObjectBox's io.objectbox.BoxStoreBuilder on machines without its native library.
package io.objectbox;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects a store's model, entities and place. With an Android context the store lives in
 * filesDir/objectbox/NAME, as ObjectBox keeps it on a device.
 */
public class BoxStoreBuilder {

    final byte[] model;
    final List<EntityInfo<?>> entityInfoList = new ArrayList<>();
    private String name = "objectbox";
    private File directory;
    private Object context;

    public BoxStoreBuilder(byte[] model) {
        this.model = model;
    }

    public BoxStoreBuilder name(String name) {
        this.name = name;
        return this;
    }

    public BoxStoreBuilder directory(File directory) {
        this.directory = directory;
        return this;
    }

    public BoxStoreBuilder androidContext(Object context) {
        this.context = context;
        return this;
    }

    public void entity(EntityInfo<?> entityInfo) {
        entityInfoList.add(entityInfo);
    }

    public BoxStore build() {
        if (directory == null)
            directory = context == null ? new File(name)
                    : new File(new File(((Context) context).getFilesDir(), "objectbox"), name);
        return new BoxStore(this, directory);
    }
}
