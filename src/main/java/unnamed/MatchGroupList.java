/*
 * Read-only list over a regex matcher's groups, with index 0 being the whole match.
 */
package unnamed;

public final class MatchGroupList extends BaseList<String> {

    public final MatchGroups groups;
    public MatchGroupList(MatchGroups groups) {
        this.groups = groups;
    }

    @Override
    public final String get(int index) {
        String res = groups.matcher.group(index);
        // A group that took no part in the match yields "": "(a)(b)?" on "a" gives size 3, and
        // get(2) returns "".
        return res != null ? res : "";
    }

    @Override
    public final int getSize() {
        return groups.matcher.groupCount() + 1;
    }

}
