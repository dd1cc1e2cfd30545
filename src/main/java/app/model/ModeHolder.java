/*
 * Holds one DisplayMode, NORMAL until setMode replaces it; this class has no getter for it.
 */
package app.model;

import display.DisplayMode;

public class ModeHolder implements AdapterCallback {

    private DisplayMode mode;

    public ModeHolder() {
        mode = DisplayMode.NORMAL;
    }

    public void setMode(DisplayMode mode) {
        this.mode = mode;
    }
}
