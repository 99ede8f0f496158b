/*
 * Wraps a successful regex matcher so its capture groups can be read as a list; the list is built
 * on the first getGroups call and then reused.
 */
package unnamed;

import java.util.List;
import java.util.regex.Matcher;

public final class MatchGroups {
    public final Matcher matcher;
    public MatchGroupList cachedGroups;

    public MatchGroups(Matcher matcher, CharSequence input) {
        this.matcher = matcher;
    }

    public final List getGroups() {
        if (this.cachedGroups == null) {
            this.cachedGroups = new MatchGroupList(this);
        }
        return this.cachedGroups;
    }
}
