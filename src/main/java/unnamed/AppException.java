/*
 * An unchecked exception that carries only a message string.
 */
package unnamed;

public final class AppException extends RuntimeException {
    public AppException(String message) {
        super(message);
    }
}
