/*
 * Walks the pieces of Match.input between the delimiters of its MaskedText, from Match.start on.
 * A positive Match.limit limits the number of pieces; the last one then keeps the rest of the input.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class MatchIterator implements Iterator {
    public final Match match;
    public int position;
    public int count;

    public MatchIterator(Match match) {
        this.match = match;
        this.position = match.start;
    }

    @Override
    public final boolean hasNext() {
        return position <= match.input.length();
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        String input = match.input;
        int from = position;
        int to = input.length();
        count++;
        if (match.limit <= 0 || count < match.limit) {
            for (int i = from; i < input.length(); i++) {
                if (isDelimiter(input.charAt(i))) {
                    to = i;
                    break;
                }
            }
        }
        position = to + 1;
        return input.substring(from, to);
    }

    private boolean isDelimiter(char c) {
        for (char d : match.options.chars) {
            if (d == c || (match.options.ignoreCase && Character.toLowerCase(d) == Character.toLowerCase(c))) {
                return true;
            }
        }
        return false;
    }
}
