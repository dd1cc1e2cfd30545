/*
 * Declares an abstract base type for shelf items, with no members.
 */
package jp.telbevo.reader.shelf;

public abstract class ShelfBaseItem {
}
