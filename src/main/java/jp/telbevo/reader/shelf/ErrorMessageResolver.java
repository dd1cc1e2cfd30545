/*
 * Declares a single lookup that turns an integer error code into a message string.
 */
package jp.telbevo.reader.shelf;

public interface ErrorMessageResolver {
	String getErrorMessage(int errorCode);
}
