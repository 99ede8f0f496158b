/*
 * Empty abstract base of ExtensionsBase and IterableUtils.
 */
package unnamed;

public abstract class ObservableType {}
