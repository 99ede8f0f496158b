/*
 * Empty abstract subclass of ObservableType that adds no members.
 */
package unnamed;

public abstract class ExtensionsBase extends ObservableType {}
