/*
 * Declares an empty abstract class with no fields, methods or constructors of its own.
 */
package jp.telbevo.reader.shelf;

public abstract class ShelfAbstractBase {}
