/*
 * Names the lifecycle states an operation can be reported in.
 */
package pl.welnelix.gdynia.android.library.operation;

public enum OperationState {
    INITIALIZED,
    PAUSED,
    ACTIVE,
    COMPLETED,
    FAILED,
    CANCELLED,
    SUSPENDED
}
