package app.model;

/**
 * Base of the book beans read from the store (BookMetadata).
 */
public class DrmFileAccess {
}
