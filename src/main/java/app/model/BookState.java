/*
 * Plain BookItem with a title, subtitle, folder and path, each starting as an empty string, and an
 * active flag starting false; each accessor reads or writes its field directly with no checks.
 */
package app.model;

public class BookState implements BookItem {
    private String title = "";
    private boolean active = false;
    private String subtitle = "";
    private String folder = "";
    private String path = "";

    public String getFolder() {
        return this.folder;
    }

    public void setFolder(String str) {
        this.folder = str;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public void setSubtitle(String str) {
        this.subtitle = str;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String str) {
        this.title = str;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String str) {
        this.path = str;
    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean z) {
        this.active = z;
    }
}
