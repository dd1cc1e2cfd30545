/*
 * For each ConfigKind, callers ask isEnable, list the selectable ViewerConfigElement values, read
 * the current one and set a new one; ruby has its own separate toggles.
 */
package app.access;

import java.util.ArrayList;

/** Viewer configuration items of the open content. */
public interface ConfigAccess extends ViewerAccess {
    enum ConfigKind {
    }

    boolean isEnable(ConfigKind kind);

    boolean isRubyed();

    void enableRuby();

    void disableRuby();

    ArrayList<ViewerConfigElement> getViewerConfigurationElements(ConfigKind kind);

    ViewerConfigElement getViewerCurrentConfiguration(ConfigKind kind);

    void setViewerConfiguration(ConfigKind kind, ViewerConfigElement element);
}
