/*
 * Holds a character array together with a flag for case-insensitive handling.
 */
package unnamed;

public final class MaskedText {
    public final char[] chars;
    public final boolean ignoreCase;

    public MaskedText(char[] chars, boolean ignoreCase) {
        this.chars = chars;
        this.ignoreCase = ignoreCase;
    }
}
