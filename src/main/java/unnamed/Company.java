/*
 * Immutable company entry with name, host, key and role; the bridge treats an empty key as no key.
 */
package unnamed;

public final class Company {
    public final String name;
    public final String host;
    public final String key;
    public final String role;

    public Company(String name, String host, String key, String role) {
        this.name = name;
        this.host = host;
        this.key = key;
        this.role = role;
    }
}
