package app.model;

/**
 * One section of the home shelf: its label, its key (e.g. "Key_Free_Books") and whether it is
 * shown. HomeShelfAdapterConfig saves the list of them as JSON; lists are compared by value to see
 * whether the user changed them.
 */
public class ShelfItem {

    private String key;
    private String title;
    private boolean checked;

    public ShelfItem(String title, String key, boolean checked) {
        this.title = title;
        this.key = key;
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

    /** Shown on the home shelf: the same flag as isChecked. */
    public boolean isEnabled() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ShelfItem)) {
            return false;
        }
        ShelfItem other = (ShelfItem) o;
        return checked == other.checked && java.util.Objects.equals(key, other.key)
                && java.util.Objects.equals(title, other.title);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(key, title, checked);
    }
}
