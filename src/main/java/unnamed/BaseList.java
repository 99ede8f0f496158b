/*
 * Read-only list whose subclasses give only get(int) and getSize().
 */
package unnamed;

import java.util.AbstractList;

public abstract class BaseList<E> extends AbstractList<E> {

    public abstract int getSize();

    @Override
    public final int size() {
        return getSize();
    }
}
