/*
 * Declares an empty abstract class with no fields, methods or behavior.
 */
package jp.telbevo.reader.shelf;

public abstract class ShelfPlaceholderBase {
}
