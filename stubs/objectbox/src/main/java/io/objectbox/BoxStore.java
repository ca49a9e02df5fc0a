// Stands in for ObjectBox's io.objectbox.BoxStore on machines without its native library.
package io.objectbox;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import io.objectbox.model.PropertyFlags;

/**
 * A store in one directory. It keeps every entity's rows (property id to value, keyed by entity
 * id) in memory and writes them all to one file in the directory after each change, so a store
 * opened again on the same directory finds them. Each entity's id sequence starts at its highest
 * stored id when the store opens. One directory is open in one store at a time.
 */
public class BoxStore implements Closeable {

    private static final Set<String> OPEN_DIRECTORIES = new HashSet<>();
    private static final String DATA_FILE = "objects.dat";

    private final File directory;
    private final String path;
    private final Set<String> selfAssignableIds = new HashSet<>();
    private final Map<Class<?>, EntityInfo<?>> entityInfos = new HashMap<>();
    private final Map<Class<?>, Box<?>> boxes = new HashMap<>();
    private HashMap<String, TreeMap<Long, HashMap<Integer, Object>>> tables = new HashMap<>();
    private final Map<String, Long> sequences = new HashMap<>();
    private boolean closed;

    @SuppressWarnings("unchecked")
    BoxStore(BoxStoreBuilder builder, File directory) {
        this.directory = directory;
        this.path = canonicalPath(directory);
        // This stub reads builder.model as text lines of an entity name and its flags, whereas
        // ObjectBox reads it as a FlatBuffers model.
        for (String line : new String(builder.model, StandardCharsets.UTF_8).split("\n")) {
            final String[] entityAndFlags = line.split(" ");
            if (entityAndFlags.length == 2 && (Integer.parseInt(entityAndFlags[1]) & PropertyFlags.ID_SELF_ASSIGNABLE) != 0)
                selfAssignableIds.add(entityAndFlags[0]);
        }
        for (EntityInfo<?> info : builder.entityInfoList)
            entityInfos.put(info.getEntityClass(), info);
        synchronized (OPEN_DIRECTORIES) {
            if (!OPEN_DIRECTORIES.add(path))
                throw new IllegalStateException("Another BoxStore is still open for " + path);
        }
        final File data = new File(directory, DATA_FILE);
        if (data.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(data))) {
                tables = (HashMap<String, TreeMap<Long, HashMap<Integer, Object>>>) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                close();
                throw new IllegalStateException("Could not read " + data, e);
            }
        } else if (!directory.isDirectory() && !directory.mkdirs()) {
            close();
            throw new IllegalStateException("Could not create directory " + directory);
        }
        tables.forEach((entity, rows) -> sequences.put(entity, rows.isEmpty() ? 0L : rows.lastKey()));
    }

    private static String canonicalPath(File directory) {
        try {
            return directory.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> Box<T> boxFor(Class<T> entityClass) {
        Box<T> box = (Box<T>) boxes.get(entityClass);
        if (box == null) {
            final EntityInfo<T> info = (EntityInfo<T>) entityInfos.get(entityClass);
            if (info == null)
                throw new IllegalArgumentException(entityClass + " is not a known entity");
            boxes.put(entityClass, box = new Box<>(this, info));
        }
        return box;
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    public synchronized void close() {
        if (!closed) {
            closed = true;
            synchronized (OPEN_DIRECTORIES) {
                OPEN_DIRECTORIES.remove(path);
            }
        }
    }

    /**
     * Deletes the closed store's files and directory.
     */
    public boolean deleteAllFiles() {
        if (!isClosed())
            throw new IllegalStateException("The store must be closed before its files are deleted");
        return deleteAllFiles(directory);
    }

    /**
     * True when the directory is gone afterwards, also when there was none.
     */
    public static boolean deleteAllFiles(File directory) {
        if (!directory.exists())
            return true;
        synchronized (OPEN_DIRECTORIES) {
            if (OPEN_DIRECTORIES.contains(canonicalPath(directory)))
                throw new IllegalStateException("Cannot delete files: the store in " + directory + " is still open");
        }
        final File[] files = directory.listFiles();
        if (files != null)
            for (File file : files)
                file.delete();
        return directory.delete();
    }

    /**
     * The rows of one entity; callers hold this store's lock.
     */
    TreeMap<Long, HashMap<Integer, Object>> table(EntityInfo<?> info) {
        checkOpen();
        return tables.computeIfAbsent(info.getDbName(), name -> new TreeMap<>());
    }

    void checkOpen() {
        if (closed)
            throw new IllegalStateException("Store is closed");
    }

    long sequence(EntityInfo<?> info) {
        return sequences.getOrDefault(info.getDbName(), 0L);
    }

    boolean isIdSelfAssignable(EntityInfo<?> info) {
        return selfAssignableIds.contains(info.getDbName());
    }

    /**
     * Stores a transaction's rows and keeps the id sequence it reached, then writes the file.
     */
    void commit(EntityInfo<?> info, Map<Long, HashMap<Integer, Object>> rows, long sequence) {
        table(info).putAll(rows);
        sequences.put(info.getDbName(), sequence);
        save();
    }

    void save() {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(directory, DATA_FILE)))) {
            out.writeObject(tables);
        } catch (IOException e) {
            throw new IllegalStateException("Could not write the store in " + directory, e);
        }
    }
}
