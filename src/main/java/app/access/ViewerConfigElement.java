package app.access;

/** One value of a ConfigAccess item. */
public class ViewerConfigElement {
}
