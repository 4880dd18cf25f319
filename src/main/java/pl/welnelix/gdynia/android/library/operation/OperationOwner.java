/*
 * Callbacks for tracking when an operation is registered and completed.
 */
package pl.welnelix.gdynia.android.library.operation;

public interface OperationOwner {
    void operationComplete(Operation<?> a_completedOperation);
    void registerOperation(Operation<?> a_newOperation);
}
