package app.model;

/**
 * Member check result: enabled when the user is a member, with the mail address (title),
 * nickname (note) and user id (label).
 */
public class ToggleState {
    private boolean enabled = false;
    private String title = null;
    private String note = null;
    private String label = null;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
