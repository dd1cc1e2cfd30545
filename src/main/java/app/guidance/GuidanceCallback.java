package app.guidance;

/**
 * Told how the first-run guidance ended: 0 nothing chosen, 1 continue without an account, 2 log
 * in or sign up, 999 the user quit the app.
 */
public interface GuidanceCallback {
    void onResult(int mode);
}
