/*
 * Single-method interface that maps one object to a result.
 */
package unnamed;

public interface Transform {

    Object transform(Object obj);
}
