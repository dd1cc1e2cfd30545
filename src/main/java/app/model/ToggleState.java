package app.model;

/**
 * enabled starts false and the strings start empty, not null, until a setter passes null.
 */
public class ToggleState implements AdapterCallback {
    private String label;
    private boolean enabled;
    private String title;
    private String note;

    public ToggleState() {
        label = "";
        enabled = false;
        title = "";
        note = "";
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
