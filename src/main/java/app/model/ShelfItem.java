package app.model;

/**
 * A section of the home shelf as the home shelf settings keep it (saved as JSON by
 * HomeShelfAdapterConfig): its key, its label and whether it is shown.
 */
public class ShelfItem {
    private String key;
    private String title;
    private boolean checked;

    public ShelfItem(String key, String title, boolean checked) {
        this.key = key;
        this.title = title;
        this.checked = checked;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
