/*
 * Declares an abstract class with no members that adds no behaviour.
 */
package jp.telbevo.reader.shelf;

public abstract class ShelfEmptyBase {}
