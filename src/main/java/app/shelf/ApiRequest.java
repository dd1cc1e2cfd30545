package app.shelf;

/**
 * Store requests whose outcome is handed to a callback.
 */
public final class ApiRequest {

    private ApiRequest() {
    }

    /** Receives a request's state (with its error information) and its result. */
    public interface AdapterCallback {
        void onResult(RequestState requestState, Object result);
    }
}
