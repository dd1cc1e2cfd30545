package app.menu;

import android.widget.ImageButton;

/**
 * A menu button with its enabled and disabled icons. The id is the button's index in the bar's
 * view list.
 */
public class MenuButtonItem {
    private final int id;
    private final ImageButton button;
    private final int iconResId;
    private final int disabledResId;

    public MenuButtonItem(int id, ImageButton button, int iconResId, int disabledResId) {
        this.id = id;
        this.button = button;
        this.iconResId = iconResId;
        this.disabledResId = disabledResId;
    }

    public int getId() {
        return id;
    }

    public ImageButton getButton() {
        return button;
    }

    public int getIconResource(boolean enabled) {
        return enabled ? iconResId : disabledResId;
    }

    /** The icon shown while the item is disabled. */
    public int getImageResId() {
        return disabledResId;
    }
}
