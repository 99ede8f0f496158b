/*
 * An iterable arithmetic progression of ints from start toward end by a nonzero step. The
 * constructor snaps end onto the last value actually reached, and iteration is handed to
 * IntProgressionIterator.
 */
package unnamed;

import java.util.Iterator;

public abstract class IntProgression implements Iterable {
    public final int start;
    public final int end;
    public final int step;

    public IntProgression(int start, int end, int step) {
        if (step == 0) {
            throw new IllegalArgumentException("Step must be non-zero.");
        }
        // Step must be negatable, because the descending branch works with -step.
        if (step == Integer.MIN_VALUE) {
            throw new IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
        }
        this.start = start;
        // Move the end onto the last value that is actually reached from start by step.
        if (step > 0) {
            if (start < end) {
                int last = end % step;
                int lastRemainder = last >= 0 ? last : last + step;
                int first = start % step;
                int remainder = first >= 0 ? first : first + step;
                int difference = (lastRemainder - remainder) % step;
                if (difference < 0) {
                    difference += step;
                }
                end -= difference;
            }
        } else if (step < 0) {
            // The descending case mirrors this: start 10, end 1, step -3 gives remainders 1 and 1,
            // so end stays 1 and the values are 10, 7, 4, 1.
            if (start > end) {
                int last2 = end % (-step);
                int lastRemainder2 = last2 >= 0 ? last2 : last2 + (-step);
                int first2 = start % (-step);
                int remainder2 = first2 >= 0 ? first2 : first2 + (-step);
                int difference2 = (remainder2 - lastRemainder2) % (-step);
                if (difference2 < 0) {
                    difference2 += -step;
                }
                end += difference2;
            }
        } else {
            throw new IllegalArgumentException("Step is zero.");
        }
        this.end = end;
        this.step = step;
    }

    @Override
    public final Iterator iterator() {
        return new IntProgressionIterator(start, end, step);
    }
}
