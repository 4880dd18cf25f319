package pl.welnelix.gdynia.android.library.model;

/**
 * Defines the known marketplaces.
 */
public enum Marketplace {
    /**
     * NONE stands for the case of no marketplace.
     */
    AMAZON, GOOGLE, SAMSUNG, NONE
}
