/*
 * Empty abstract base type with no members or behavior.
 */
package jp.telbevo.reader.shelf.thumbnail;

public abstract class ThumbnailBase {
}
