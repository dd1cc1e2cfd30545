/*
 * Empty abstract base class for shelf views; it declares no members.
 */
package jp.telbevo.reader.shelf;

public abstract class ShelfViewBase2 {
}
