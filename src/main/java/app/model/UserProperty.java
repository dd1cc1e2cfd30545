/*
 * Holds per-user store data: an enum-keyed map of optional properties and two string fields, all
 * null until set.
 */
package app.model;

import java.util.EnumMap;
import java.util.Map;

/**
 * The user's properties from the store (segment, RFM label, LINE link) with the book count and
 * next challenge.
 */
public class UserProperty {

    public enum PropertyKey {
        SEGMENT,
        RFM_LABEL,
        LINE_LINK
    }

    /**
     * EnumMap holds at most one value per key, so setting a key again replaces it, and getProperty
     * returns null for a key never set or set to null.
     */
    private final Map<PropertyKey, String> properties = new EnumMap<>(PropertyKey.class);
    private String myBooksCount = null;
    private String nextChallenge = null;

    public String getProperty(PropertyKey key) {
        return properties.get(key);
    }

    public void setProperty(PropertyKey key, String value) {
        properties.put(key, value);
    }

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
}
