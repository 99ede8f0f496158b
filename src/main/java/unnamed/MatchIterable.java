/*
 * Lets a Match be used in a for-each loop; every iterator() call starts a fresh MatchIterator over
 * the same input.
 */
package unnamed;

import java.util.Iterator;

public final class MatchIterable implements Iterable {
    public final Match input;

    public MatchIterable(Match input) {
        this.input = input;
    }

    @Override
    public final Iterator iterator() {
        return new MatchIterator(this.input);
    }
}
