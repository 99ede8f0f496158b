/*
 * A closed int range whose equality and hash use only start and end. All empty ranges are equal to
 * each other and hash to -1.
 */
package unnamed;

public final class IntRange extends IntProgression {
    /**
     * Start 1 lies past end 0, so this range is empty and equals any other empty IntRange.
     */
    public static final IntRange EMPTY = new IntRange(1, 0, 1);

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof IntRange)) {
            return false;
        }
        if (isEmpty() && ((IntRange) other).isEmpty()) {
            return true;
        }
        if (!(this.start == ((IntRange) other).start && this.end == ((IntRange) other).end)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        if (isEmpty()) {
            return -1;
        }
        return (this.start * 31) + this.end;
    }

    public final boolean isEmpty() {
        return this.start > this.end;
    }

    @Override
    public final String toString() {
        return this.start + ".." + this.end;
    }

    public IntRange(int start, int endInclusive, int step) {
        super(start, endInclusive, step);
    }
}
