/*
 * Content that owns operations and can be persisted, exposing its local storage id and download
 * size.
 */
package pl.welnelix.gdynia.android.model;

import pl.welnelix.gdynia.android.library.operation.OperationOwner;
import pl.welnelix.gdynia.android.persistence.Persistable;

public interface Content<T> extends OperationOwner, Persistable {
    String getLocalStorageId();
    long getDownloadSize();
}
