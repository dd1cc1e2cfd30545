/*
 * Declares an empty abstract class with no fields or methods.
 */
package jp.telbevo.reader.service.font;

public abstract class FontDownloadBase {}
