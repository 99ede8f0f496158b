/*
 * Estimates a capacity from an iterable: its exact size if it is a Collection, otherwise 10.
 */
package unnamed;

import java.util.Collection;

public abstract class IterableUtils {

    public static int collectionSizeOrDefault(Iterable iterable) {
        if (iterable instanceof Collection)
            return ((Collection) iterable).size();
        return 10;
    }
}
