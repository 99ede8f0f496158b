/*
 * Walks an int progression lazily, returning boxed values until the last value has been returned
 * once.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntProgressionIterator implements Iterator {
    public final int step;
    public final int last;
    public boolean more;
    public int nextValue;

    public IntProgressionIterator(int first, int last, int step) {
        this.step = step;
        this.last = last;
        boolean z = true;
        // A progression that is empty (first already past last in the step's direction) starts
        // with more false and nextValue parked at last, so advance throws at once.
        if (step > 0 ? first > last : first < last) {
            z = false;
        }
        this.more = z;
        this.nextValue = !this.more ? last : first;
    }

    public final int advance() {
        int value = this.nextValue;
        // Reaching last ends iteration instead of adding step again, so the walk never steps
        // beyond last; any call after that throws NoSuchElementException.
        if (value == this.last) {
            if (!this.more) {
                throw new NoSuchElementException();
            }
            this.more = false;
            return value;
        }
        this.nextValue = value + this.step;
        return value;
    }

    @Override
    public final boolean hasNext() {
        return this.more;
    }

    @Override
    public final Object next() {
        return Integer.valueOf(advance());
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
