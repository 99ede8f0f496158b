/*
 * Small string helpers: blank checks, trimming, prefix and character search, and splitting on
 * single-character delimiters through Match and MatchIterable.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public abstract class StringUtils {

    /**
     * True for null, empty and whitespace-only text.
     */
    public static boolean isBlank(CharSequence text) {
        if (text == null) {
            return true;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Splits on any of the delimiters and keeps empty pieces: "a,,b" gives a, "" and b.
     */
    public static List split(String text, char[] delimiters) {
        ArrayList pieces = new ArrayList();
        for (Object piece : new MatchIterable(new Match(text, 0, 0, new MaskedText(delimiters, false)))) {
            pieces.add(piece);
        }
        return pieces;
    }

    /**
     * Drops whitespace from both ends.
     */
    public static CharSequence trim(CharSequence text) {
        int start = 0;
        int end = text.length();
        while (start < end && Character.isWhitespace(text.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(start, end);
    }

    public static boolean startsWith(String text, String prefix) {
        return text.startsWith(prefix);
    }

    /**
     * Index of the first ch in text, or -1. The mask is the caller's default-argument mask: the
     * search always starts at 0.
     */
    public static int indexOf(CharSequence text, char ch, boolean ignoreCase, int mask) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ch || (ignoreCase && Character.toLowerCase(c) == Character.toLowerCase(ch))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The text before the first delimiter, or the whole text when there is none.
     */
    public static String substringBefore(String text, char delimiter) {
        int index = text.indexOf(delimiter);
        return index < 0 ? text : text.substring(0, index);
    }

    /**
     * Drops every trailing ch: "https://a//" gives "https://a".
     */
    public static String trimTrailing(String text, char ch) {
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == ch) {
            end--;
        }
        return text.substring(0, end);
    }
}
