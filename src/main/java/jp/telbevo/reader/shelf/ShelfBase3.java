/*
 * Empty abstract class with no members, holding no state or behavior.
 */
package jp.telbevo.reader.shelf;

public abstract class ShelfBase3 {
}
