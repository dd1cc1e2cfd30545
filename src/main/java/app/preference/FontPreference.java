/*
 * Holds font download settings in the DL_FONT_SKIP_PREFERENCE file: a skip flag, a from-viewer
 * flag and a font name. getInstance reloads all three into the shared instance on every call, so
 * isSkipFont reflects storage as of the last getInstance call, while getFontName reads storage
 * directly. Setters write and commit to storage only and leave the fields untouched.
 */
package app.preference;

import app.shelf.BLPreferenceManager;
import app.shelf.BLPreferenceManager.PrefFileType;

public class FontPreference {

	public static String fontSkipKey = "DL_FONT_SKIP";
	public static String fontFromViewerKey = "DL_FONT_FROMVIEWER";
	public static String fontNameKey = "SETTING_FONTNAME";

	// プロパティ
	private boolean skipFont;
	private boolean fromViewer;

	// インスタンス
	private static FontPreference instance = new FontPreference();
	private String fontName = "";

	// コンストラクタ
	private FontPreference() {
	}

	/**
	 * インスタンス取得
	 */
	public static FontPreference getInstance() {
		// Because of this reload, a setSkipFont made through a held reference shows in isSkipFont
		// only after getInstance is called again.
		instance.load();
		return instance;
	}

	/**
	 * 基底の値を取得してセット
	 */
	private void load() {
		skipFont = BLPreferenceManager.getInstance().getBoolean2(
				fontSkipKey, 
				false, 
				PrefFileType.DL_FONT_SKIP_PREFERENCE);
		fromViewer = BLPreferenceManager.getInstance().getBoolean2(
				fontFromViewerKey, 
				false, 
				PrefFileType.DL_FONT_SKIP_PREFERENCE);
		// Defaults to an empty string when no name is stored.
		fontName = BLPreferenceManager.getInstance().getString2(
				fontNameKey, 
				"", 
				PrefFileType.DL_FONT_SKIP_PREFERENCE);
	}

	public boolean isSkipFont() {
		return skipFont;
	}
	public String getFontName() {
		return BLPreferenceManager.getInstance().getString2(fontNameKey, "", PrefFileType.DL_FONT_SKIP_PREFERENCE);
	}

	public void setSkipFont(boolean set) {
		BLPreferenceManager.getInstance().putBoolean(fontSkipKey,
				set, 
				PrefFileType.DL_FONT_SKIP_PREFERENCE);
		BLPreferenceManager.getInstance().commitPrefs(PrefFileType.DL_FONT_SKIP_PREFERENCE);
	}
	public void setFromViewer(boolean set) {
		BLPreferenceManager.getInstance().putBoolean(
				fontFromViewerKey, 
				set, 
				PrefFileType.DL_FONT_SKIP_PREFERENCE);
		BLPreferenceManager.getInstance().commitPrefs(PrefFileType.DL_FONT_SKIP_PREFERENCE);
	}
	public void setFontName(String name) {
		BLPreferenceManager.getInstance().putString(fontNameKey, 
				name, 
				PrefFileType.DL_FONT_SKIP_PREFERENCE);
		BLPreferenceManager.getInstance().commitPrefs(PrefFileType.DL_FONT_SKIP_PREFERENCE);
	}
}
