/*
 * Empty abstract base class with no members or behavior.
 */
package jp.telbevo.reader.shelf;

public abstract class ShelfEntryBase {
}
