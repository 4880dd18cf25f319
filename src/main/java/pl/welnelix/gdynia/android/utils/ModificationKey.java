/*
 * Empty class with no fields or methods.
 */
package pl.welnelix.gdynia.android.utils;

public class ModificationKey {
}
