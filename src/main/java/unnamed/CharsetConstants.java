/*
 * Resolves the UTF-8 charset once, during class initialisation, and exposes it as UTF_8.
 */
package unnamed;

import java.nio.charset.Charset;

public abstract class CharsetConstants {
    public static final Charset UTF_8;

    static {
        // Charset.forName throws for an unsupported name, so any failed lookup makes class
        // initialisation fail right here.
        Charset charset = Charset.forName("UTF-8");
        AppHelpers.checkNotNullValue(charset, "forName(...)");
        UTF_8 = charset;
        // the remaining charsets are only looked up, not kept
        AppHelpers.checkNotNullValue(Charset.forName("UTF-16"), "forName(...)");
        AppHelpers.checkNotNullValue(Charset.forName("UTF-16BE"), "forName(...)");
        AppHelpers.checkNotNullValue(Charset.forName("UTF-16LE"), "forName(...)");
        AppHelpers.checkNotNullValue(Charset.forName("US-ASCII"), "forName(...)");
        AppHelpers.checkNotNullValue(Charset.forName("ISO-8859-1"), "forName(...)");
    }
}
