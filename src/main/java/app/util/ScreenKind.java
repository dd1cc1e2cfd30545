/*
 * Five constants with no fields or methods, each serving only as a label.
 */
package app.util;

/* 識別用 */
public enum ScreenKind {
	ICON,
	SHELF,
	SAMPLE,
	RECOMMEND,
	DIALOG_AUTH,
}
