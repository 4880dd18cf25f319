/*
 * Looks up a single stored object by its id for PersistenceUtils readers.
 */
package pl.welnelix.gdynia.android.library.operation;

import java.sql.SQLException;

public interface Queryable<T> {
    T queryForId(String id) throws SQLException;
}
