/*
 * Declares an empty abstract type that has no members and no behavior.
 */
package jp.telbevo.reader.shelf;

public abstract class ShelfSupportA {
}
