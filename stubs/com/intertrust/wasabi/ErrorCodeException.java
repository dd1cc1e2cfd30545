// Stand-in for the Intertrust Wasabi (Marlin DRM) SDK class com.intertrust.wasabi.ErrorCodeException.
package com.intertrust.wasabi;

public class ErrorCodeException extends Exception {
    /** No licence is held for the content asked for. */
    public static final int ERROR_NO_LICENSE = -100500;
    /** The licence server refused the request (the stand-in's server always does). */
    public static final int ERROR_SERVER_REFUSED = -100600;
    /** The runtime is not initialized. */
    public static final int ERROR_NOT_INITIALIZED = -100001;

    private final int errorCode;
    private final Explanation explanation;

    public ErrorCodeException(int errorCode, String text, String recommendationText) {
        super(text);
        this.errorCode = errorCode;
        this.explanation = new Explanation(text, recommendationText);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Explanation getExplanation() {
        return explanation;
    }

    /** The SDK's description of an error and what the user should do. */
    public static class Explanation {
        private final String text;
        private final String recommendationText;

        Explanation(String text, String recommendationText) {
            this.text = text;
            this.recommendationText = recommendationText;
        }

        public String getText() {
            return text;
        }

        public String getRecommendationText() {
            return recommendationText;
        }
    }
}
