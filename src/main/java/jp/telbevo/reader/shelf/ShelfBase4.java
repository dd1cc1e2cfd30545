/*
 * Declares an empty abstract class with no fields or methods.
 */
package jp.telbevo.reader.shelf;

abstract public class ShelfBase4 {
}
