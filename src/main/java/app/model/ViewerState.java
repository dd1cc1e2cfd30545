package app.model;

public class ViewerState implements AdapterCallback {

    /**
     * Kept as strings to match currentPage and bookmark: MAX_INDEX is "99999" and NONE_INDEX is
     * "-1".
     */
    public static final String MAX_INDEX = String.valueOf(99999);

    public static final String NONE_INDEX = String.valueOf(-1);
    /** Cleared when the viewer's bookmark screen closes. */
    public static boolean bookmarkViewerMode = false;

    private String label;
    private boolean finished;
    private String currentPage;
    private String bookmark;

    public ViewerState() {
        label = "";
        finished = false;
        currentPage = "";
        bookmark = "";
    }

    public String getCurrentPage() {
        return currentPage;
    }

    public String getBookmark() {
        return bookmark;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setCurrentPage(String currentPage) {
        // "0" only marks the state as finished; the stored page is left as it was
        if ("0".equals(currentPage)) {
            setFinished(true);
        } else {
            // Any other value, null included, clears finished and is stored as the page.
            setFinished(false);
            this.currentPage = currentPage;
        }
    }

    public void setBookmark(String bookmark) {
        this.bookmark = bookmark;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    // As error information (RequestState.getErrorInfo) the code travels in currentPage and the
    // message in bookmark.

    public String getCode() {
        return currentPage;
    }

    public String getErrorCode() {
        return currentPage;
    }

    public String getMessage() {
        return bookmark;
    }

    public String getErrorMessage() {
        return bookmark;
    }

    public String getId() {
        return currentPage;
    }
}
