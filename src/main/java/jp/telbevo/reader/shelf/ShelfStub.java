package jp.telbevo.reader.shelf;

/**
 * ダミー
 *
 */

public abstract class ShelfStub {

}
