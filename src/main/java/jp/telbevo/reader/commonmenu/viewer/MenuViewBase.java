/*
 * Declares an empty abstract class with no fields or methods.
 */
package jp.telbevo.reader.commonmenu.viewer;

public abstract class MenuViewBase {
}
