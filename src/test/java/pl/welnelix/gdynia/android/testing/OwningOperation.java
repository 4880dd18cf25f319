/*
 * Builds an Operation<Void> with super(true) and the fixed id "owning-operation". key() exposes
 * the inherited _key, so a test can pass it to Folio's guarded methods while the operation is
 * registered.
 */
package pl.welnelix.gdynia.android.testing;

import pl.welnelix.gdynia.android.library.operation.Operation;
import pl.welnelix.gdynia.android.utils.ModificationKey;

/**
 * A state-changing operation that only takes the key its owner hands it, as a download does, so a
 * test can change a folio the way a running operation may. Register it with
 * {@code owner.registerOperation(op)}, finish with {@code owner.operationComplete(op)}.
 */
public class OwningOperation extends Operation<Void> {

    public OwningOperation() {
        super(true);
        setId("owning-operation");
    }

    public ModificationKey key() {
        return _key;
    }
}
