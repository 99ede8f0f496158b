/*
 * Empty abstract class that adds no members.
 */
package unnamed;

public abstract class ExtensionsBase {}
