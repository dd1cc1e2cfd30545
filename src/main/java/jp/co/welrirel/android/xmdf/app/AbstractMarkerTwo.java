/*
 * Declares an abstract class with an empty body and no members of its own.
 */
package jp.co.welrirel.android.xmdf.app;

public abstract class AbstractMarkerTwo {
}
