/*
 * Checked exception that carries only a message saying why a backend request failed.
 */
package unnamed;

/**
 * A failed backend request: no answer, an unreadable answer, or success false with its error.
 */
public class ApiError extends Exception {

    public ApiError(String message) {
        super(message);
    }
}
