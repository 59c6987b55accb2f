/*
 * Callback types for a backend request: one takes the typed reply, one an ApiError.
 */
package unnamed;

/**
 * Listeners of a backend request.
 */
public class ApiCallbacks {

    public interface ApiSuccessListener<T> {
        void onResponse(T response);
    }

    public interface ApiErrorListener {
        void onError(ApiError error);
    }
}
