package unnamed;

public final class MaskedText {
    public final char[] chars;
    public final boolean masked;

    public MaskedText(char[] chars, boolean masked) {
        this.chars = chars;
        this.masked = masked;
    }
}
