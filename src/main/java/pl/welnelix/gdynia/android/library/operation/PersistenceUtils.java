/*
 * Turns collections, maps and single objects of content into Base64 strings of Java serialization
 * streams, and reads them back. Collections and maps store only each item's local storage id. When
 * reading, ids are turned back into objects through a Queryable, and ids it cannot find are
 * dropped. Writers return a string while readers take an ObjectInputStream, so callers must
 * Base64-decode the string and wrap it in an ObjectInputStream first. They must also read in the
 * same order and shape that was written.
 */
package pl.welnelix.gdynia.android.library.operation;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.model.Content;

@Singleton
public class PersistenceUtils {

    @Inject
    public PersistenceUtils() {

    }

    /**
     * Reads one collection: a count, then that many ids. For example, int 2 followed by "a" and
     * "b" appends the objects for both ids, or only one if the other is not found. Existing
     * contents of a_toFill stay.
     */
    public <T> void readPersistedObjectCollection(ObjectInputStream a_stream, Collection<T> a_toFill, Queryable<T> a_typeQueryable) throws IOException, SQLException {
        int size = a_stream.readInt();
        for(int i=0; i<size; ++i){
            String id = a_stream.readUTF();
            T type = a_typeQueryable.queryForId(id);
            if(type !=null){
                a_toFill.add(type);
            } else {
                DpsLog.e(DpsLogCategory.DATABASE, "Unable to find FolioPart: " + id);
            }
        }
    }

    /**
     * Writes the collections back to back, each as a count followed by its ids, with no total
     * number of collections. The reader must therefore call readPersistedObjectCollection once per
     * collection, in the same order. Any IOException, including an id too long for writeUTF, is
     * logged and null is returned instead of throwing.
     */
    public String writeObjectCollectionsForPersistence(Iterable<? extends Collection<? extends Content<?>>> a_collections) throws IOException {
        String result = null;
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ObjectOutputStream oo = new ObjectOutputStream(bo);

            for(Collection<? extends Content<?>> collection : a_collections) {
                // Each collection is locked while it is written, so code that synchronizes on the
                // same collection cannot change it between the count and the ids.
                synchronized(collection) {
                    oo.writeInt(collection.size());
                    for(Content<?> c : collection) {
                        oo.writeUTF( c.getLocalStorageId() );
                    }
                }
            }
            // Closing before taking the bytes flushes the object stream's buffer into bo.
            oo.close();
            // Base64.DEFAULT wraps long output, so the returned string can contain line breaks.
            result = Base64.encodeToString(bo.toByteArray(), Base64.DEFAULT);
            bo.close();

        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
        }

        return result;
    }

    /**
     * Reads the map format: an entry count, then for each entry a value count, the key and that
     * many ids. The value count comes before the key, matching the writer. Missing ids are
     * skipped, and put replaces any list already stored under the same key.
     */
    public <T> void readPersistedObjectMap(ObjectInputStream a_stream, Map<String, ArrayList<T>> a_toFill, Queryable<T> a_typeQueryable) throws IOException, SQLException {
        int size = a_stream.readInt();
        for(int i=0; i<size; ++i){
            int valuesSize = a_stream.readInt();
            String key = a_stream.readUTF();

            ArrayList<T> values = new ArrayList<T>();
            for(int iValue=0; iValue<valuesSize; ++iValue) {
                String id = a_stream.readUTF();
                T type = a_typeQueryable.queryForId(id);
                if(type !=null){
                    values.add(type);
                } else {
                    DpsLog.e(DpsLogCategory.DATABASE, "Unable to find FolioPart: " + id);
                }
            }
            a_toFill.put(key, values);
        }
    }

    public String writeObjectMapForPersistence(Map<String, ? extends Collection<? extends Content<?>>> a_map) throws IOException {
        String result = null;
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ObjectOutputStream oo = new ObjectOutputStream(bo);

            oo.writeInt(a_map.size());
            for(Map.Entry<String, ? extends Collection<? extends Content<?>>> entry : a_map.entrySet()) {
                synchronized(entry) {
                    Collection<? extends Content<?>> value = entry.getValue();
                    oo.writeInt(value.size());
                    oo.writeUTF(entry.getKey());
                    for(Content<?> content : value) {
                        oo.writeUTF(content.getLocalStorageId());
                    }
                }
            }
            oo.close();
            result = Base64.encodeToString(bo.toByteArray(), Base64.DEFAULT);
            bo.close();

        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
        }

        return result;
    }

    /**
     * Returns null both when the stream holds a null and when the class is unknown, logging either
     * case; IOException still propagates.
     */
    public Object readPersistedObject(ObjectInputStream a_stream) throws IOException {
        Object result = null;
        try {
            result = a_stream.readObject();
            if(result == null){
                DpsLog.e(DpsLogCategory.DATABASE, "Read object return null");
            }
        } catch (ClassNotFoundException e) {
            DpsLog.e(DpsLogCategory.DATABASE, "ClassNotFoundException: There was a problem de-serializing the content ");
        }
        return result;
    }

    /**
     * Serializes the whole object graph. A non-serializable object raises
     * NotSerializableException, which is an IOException, so it is logged and null is returned.
     */
    public <T> String writeObjectForPersistence(T a_object) throws IOException {
        String result = null;
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ObjectOutputStream oo = new ObjectOutputStream(bo);
            oo.writeObject(a_object);
            oo.close();
            result = Base64.encodeToString(bo.toByteArray(), Base64.DEFAULT);
            bo.close();

        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the content");
        }
        return result;
    }

}
