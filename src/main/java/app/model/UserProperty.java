package app.model;

/**
 * 利用者の属性 (StoreApiClient.getUserProperty).
 */
public class UserProperty implements AdapterCallback {
    private String myBooksCount;
    private String nextChallenge;

    public String getMyBooksCount() {
        return myBooksCount;
    }

    public void setMyBooksCount(String myBooksCount) {
        this.myBooksCount = myBooksCount;
    }

    public String getNextChallenge() {
        return nextChallenge;
    }

    public void setNextChallenge(String nextChallenge) {
        this.nextChallenge = nextChallenge;
    }

    public enum PropertyKey {
        SEGMENT,
        RFM_LABEL,
        LINE_LINK
    }

    private final java.util.EnumMap<PropertyKey, String> properties = new java.util.EnumMap<>(PropertyKey.class);

    public String getProperty(PropertyKey key) {
        return properties.get(key);
    }

    public void setProperty(PropertyKey key, String value) {
        properties.put(key, value);
    }
}
