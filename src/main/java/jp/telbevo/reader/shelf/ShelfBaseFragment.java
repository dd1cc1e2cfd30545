/*
 * Declares an empty abstract class with no fields or methods.
 */
package jp.telbevo.reader.shelf;

public abstract class ShelfBaseFragment 
{
}
