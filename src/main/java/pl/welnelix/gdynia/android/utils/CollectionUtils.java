/*
 * Holds a stateless helper that copies the values of an Android SparseArray into an ordinary Java
 * set.
 */
package pl.welnelix.gdynia.android.utils;

import android.util.SparseArray;

import java.util.LinkedHashSet;
import java.util.Set;

public final class CollectionUtils
{
    private CollectionUtils()
    {
    }

    /**
     * Returns a new mutable set holding the values of the array, in key order. Later changes to
     * either side do not affect the other.
     */
    public static <T> Set<T> sparseArrayToSet(SparseArray<T> sparseArray)
    {
        Set<T> result = new LinkedHashSet<T>();
        for (int i = 0; i < sparseArray.size(); i++)
        {
            // Equal values stored under different keys appear once, at the position of the lowest
            // of those keys.
            result.add(sparseArray.valueAt(i));
        }
        return result;
    }
}
