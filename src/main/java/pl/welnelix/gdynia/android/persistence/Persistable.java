/*
 * Declares no methods; implementing types use it only as a marker.
 */
package pl.welnelix.gdynia.android.persistence;

public interface Persistable {
}
