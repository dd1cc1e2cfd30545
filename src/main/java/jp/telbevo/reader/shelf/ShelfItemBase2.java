/*
 * Declares an empty abstract base class with no fields or methods.
 */
package jp.telbevo.reader.shelf;

public abstract class ShelfItemBase2 {
}
