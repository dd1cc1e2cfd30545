/*
 * Declares an abstract class with no members in this package.
 */
package jp.co.welrirel.android.xmdf.app.view;

public abstract class ViewConstants {
}
