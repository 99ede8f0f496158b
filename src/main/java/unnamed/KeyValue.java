/*
 * Immutable pairing of a name with an integer count.
 */
package unnamed;

public final class KeyValue {
    public final int count;
    public final String name;

    public KeyValue(String name, int count) {
        this.name = name;
        this.count = count;
    }
}
