package app.access;

/**
 * A feature that a viewer hands to ViewerBaseControl.registerAccess. A disabled access turns the
 * matching menu feature off.
 */
public interface ViewerAccess {
    boolean isEnable();
}
