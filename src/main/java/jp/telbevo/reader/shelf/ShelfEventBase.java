/*
 * Empty abstract base class for shelf events; it declares no members.
 */
package jp.telbevo.reader.shelf;

abstract public class ShelfEventBase {
}
