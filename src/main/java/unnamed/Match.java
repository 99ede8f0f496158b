/*
 * Bundles an input string with a start index, a piece limit and a MaskedText options value. The
 * constructor rejects a null input but accepts null options.
 */
package unnamed;

public final class Match {
    public final String input;
    public final int start;
    public final int limit;
    public final MaskedText options;

    public Match(String input, int start, int limit, MaskedText options) {
        AppHelpers.checkParamNotNull(input, "input");
        this.input = input;
        this.start = start;
        this.limit = limit;
        this.options = options;
    }
}
