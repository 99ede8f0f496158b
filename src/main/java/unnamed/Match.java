/*
 * Bundles an input string with start and end indexes and a MaskedText options value. The
 * constructor rejects a null input but accepts null options.
 */
package unnamed;

public final class Match {
    public final String input;
    public final int start;
    public final int end;
    public final MaskedText options;

    public Match(String str, int i, int i2, MaskedText maskedText) {
        AppHelpers.checkParamNotNull(str, "input");
        this.input = str;
        this.start = i;
        this.end = i2;
        this.options = maskedText;
    }
}
