/*
 * Declares an empty abstract base type with no members.
 */
package jp.telbevo.reader.shelf;

public abstract class ShelfBase2 {
}
