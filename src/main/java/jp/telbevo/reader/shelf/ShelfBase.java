package jp.telbevo.reader.shelf;

/**
 * 本棚基底
 */
public abstract class ShelfBase {
}
