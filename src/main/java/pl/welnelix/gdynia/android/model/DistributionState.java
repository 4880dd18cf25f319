/*
 * Maps three distribution states to lower-case text. toString returns that text and fromString
 * matches it ignoring case, so "TEST" gives TEST; null or unknown text throws
 * IllegalArgumentException.
 */
package pl.welnelix.gdynia.android.model;

public enum DistributionState {
    DISABLED("disabled"),
    TEST("test"),
    PRODUCTION("production");

    private String _name;

    DistributionState(String pName) {
        _name = pName;
    }

    public String toString() {
        return _name;
    }

    static public DistributionState fromString(String pName) {
        if (pName != null) {
            for (DistributionState ds : DistributionState.values()) {
                if (pName.equalsIgnoreCase(ds.toString())) {
                    return ds;
                }
            }
        }
        throw new IllegalArgumentException("Unknown state");
    }
}
