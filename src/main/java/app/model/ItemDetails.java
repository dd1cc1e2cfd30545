/*
 * Plain holder for an item's identifier, title, author, publisher, summary, genre, category and
 * priority. identifier, summary, genre and category start empty, title, author and publisher start
 * null, and priority starts at 0. The getters at the end expose identifier as the contents id and
 * publisher under three volume names.
 */
package app.model;

public class ItemDetails {
    private String identifier = "";
    private String title = null;
    private String author = null;
    private String publisher = null;
    private String summary = "";
    private String genre = "";
    private String category = "";
    private int priority = 0;

    public String getCategory() {
        return this.category;
    }

    public String getIdentifier() {
        return this.identifier;
    }

    /**
     * Returns the value just stored, so it can be assigned and used in one expression.
     */
    public String setIdentifier(String str) {
        this.identifier = str;
        return str;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String str) {
        this.title = str;
    }

    public int getPriority() {
        return this.priority;
    }

    public void setPriority(int i) {
        this.priority = i;
    }

    public String getAuthor() {
        return this.author;
    }

    public void setAuthor(String str) {
        this.author = str;
    }

    public String getSummary() {
        return this.summary;
    }

    public void setSummary(String str) {
        // Calling toString on the argument makes a null summary throw NullPointerException.
        this.summary = str.toString();
    }

    public String getPublisher() {
        return this.publisher;
    }

    public void setPublisher(String str) {
        this.publisher = str;
    }

    public String getGenre() {
        return this.genre;
    }

    public void setGenre(String str) {
        this.genre = str;
    }

    public void setCategory(String str) {
        this.category = str;
    }

    // publisher holds the volume number (it goes to BookEntry's publisher, vol_no).

    public String getContentsId() {
        return identifier;
    }

    public String getVolumeId() {
        return publisher;
    }

    public String getVolumeNo() {
        return publisher;
    }

    public String getVolumeNumber() {
        return publisher;
    }
}
