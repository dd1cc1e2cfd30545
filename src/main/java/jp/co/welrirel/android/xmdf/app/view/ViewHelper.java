/*
 * Declares an abstract class in this package that has no members.
 */
package jp.co.welrirel.android.xmdf.app.view;

public abstract class ViewHelper {
}
