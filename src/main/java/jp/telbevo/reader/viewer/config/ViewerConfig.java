package jp.telbevo.reader.viewer.config;

import app.preference.ViewerPreference;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import jp.telbevo.reader.R;
import jp.telbevo.reader.commonmenu.viewer.ViewerBaseActivity;

/**
 * The viewer's detail settings, shown by ViewerDetailConfigActivity. It starts from the viewer's
 * settings (the "config" extra), writes each change to ViewerPreference and keeps the changed
 * settings in configData, which the activity returns to the viewer.
 *
 * The list items keep their values in the "viewerPreference" file under their keys; the font size
 * and margin dialogs save through ViewerPreference themselves and then report the change here.
 */
public class ViewerConfig extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String PREFS_NAME = "viewerPreference";

    /** The settings handed back to the viewer. */
    public ViewerSettings configData = new ViewerSettings();
    /** Set by any change; the activity then answers RESULT_FIRST_USER. */
    public boolean settingChanged = false;
    /** Set by a change the viewer can only take by reopening the book (result code 10). */
    public boolean restartRequired = false;
    /** Set once the screen is built; the activity resets the viewer preferences after it. */
    public boolean initialized = false;

    public static ViewerConfig newInstance() {
        return new ViewerConfig();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        getPreferenceManager().setSharedPreferencesName(PREFS_NAME);
        Context context = getPreferenceManager().getContext();

        FragmentActivity activity = getActivity();
        if (activity != null) {
            Intent intent = activity.getIntent();
            ViewerSettings settings = intent == null ? null
                    : (ViewerSettings) intent.getSerializableExtra(ViewerBaseActivity.EXTRA_CONFIG);
            if (settings != null) {
                configData = settings;
            }
        }
        ViewerPreference viewerPref = ViewerPreference.getInstance();
        viewerPref.loadSettings(context);

        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
        screen.addPreference(listPreference(context, R.string.viewer_bookmark_key, "Open a book at",
                R.array.setting_bookmark_item_list,
                new String[]{ViewerSettings.PageJump.FIRST_PAGE.name(), ViewerSettings.PageJump.LAST_PAGE.name()}));
        screen.addPreference(listPreference(context, R.string.viewer_margin_key, "Colour theme",
                R.array.setting_theme_item_list,
                new String[]{ViewerSettings.ColorMode.ORIGINAL.name(), ViewerSettings.ColorMode.REVERSE.name(),
                        ViewerSettings.ColorMode.SEPIA.name()}));
        screen.addPreference(listPreference(context, R.string.viewer_effect_key, "Page effect",
                R.array.setting_page_effect_item_list,
                new String[]{ViewerSettings.PageEffect.CURL.name(), ViewerSettings.PageEffect.SLIDE.name(),
                        ViewerSettings.PageEffect.NONE.name()}));
        screen.addPreference(listPreference(context, R.string.viewer_tap_key, "Page turn",
                R.array.setting_screen_move_item_list,
                new String[]{ViewerSettings.Navigation.FLICK.name(), ViewerSettings.Navigation.LRTAP.name()}));
        screen.addPreference(listPreference(context, R.string.viewer_volume_key, "Volume keys",
                R.array.setting_volume_control_item_list, new String[]{"0", "1", "2"}));

        // Text content has the font, margin and writing direction settings as well.
        ViewerSettings.ContentFormat format = configData.getContentFormat();
        if (format == ViewerSettings.ContentFormat.XMDF_TEXT || format == ViewerSettings.ContentFormat.EPUB_TEXT) {
            ViewerFontSizeSettingPreference fontSize = new ViewerFontSizeSettingPreference(context);
            fontSize.setKey(context.getString(R.string.viewer_font_size_key));
            fontSize.setTitle("Font size");
            fontSize.setDialogTitle("Font size");
            fontSize.setPositiveButtonText(R.string.ok);
            fontSize.setNegativeButtonText(R.string.cancel);
            screen.addPreference(fontSize);

            ViewerMarginSettingPreference margin = new ViewerMarginSettingPreference(context);
            margin.setKey(context.getString(R.string.viewer_margin_size_key));
            margin.setTitle("Margins");
            margin.setDialogTitle("Margins");
            margin.setPositiveButtonText(R.string.ok);
            margin.setNegativeButtonText(R.string.cancel);
            screen.addPreference(margin);

            screen.addPreference(listPreference(context, R.string.viewer_fontface_key, "Font",
                    R.array.setting_font_kind_item_list,
                    new String[]{ViewerSettings.FontFace.TUKUSHI_MINCHO.name(), ViewerSettings.FontFace.TUKUSHI_GOTHIC.name()}));
            screen.addPreference(listPreference(context, R.string.viewer_direction_key, "Writing direction",
                    R.array.setting_screen_view_item_list,
                    new String[]{ViewerSettings.Direction.VERTICAL.name(), ViewerSettings.Direction.HORIZON.name()}));
        }
        // Each list takes its stored selection now: getEntry writes it, and a write while the list
        // is being laid out (the summary is read there) would redraw the list mid-layout.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if (screen.getPreference(i) instanceof ViewerDetailListPreference) {
                ((ViewerDetailListPreference) screen.getPreference(i)).getEntry();
            }
        }
        setPreferenceScreen(screen);
        initialized = true;
    }

    private Preference listPreference(Context context, int keyId, String title, int entriesId, String[] values) {
        ViewerDetailListPreference preference = new ViewerDetailListPreference(context);
        preference.setKey(context.getString(keyId));
        preference.setTitle(title);
        preference.setDialogTitle(title);
        preference.setEntries(entriesId);
        preference.setEntryValues(values);
        preference.setSummaryProvider(new Preference.SummaryProvider<ViewerDetailListPreference>() {
            @Override
            public CharSequence provideSummary(ViewerDetailListPreference p) {
                return p.getEntry();
            }
        });
        return preference;
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /**
     * Takes one changed item into ViewerPreference and configData. A list item whose value is the
     * one ViewerPreference already holds is no change (the list items write the stored value when
     * they are shown). Font size and margin arrive already saved by their dialogs, so only
     * configData is updated for them.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (prefs == null || key == null) {
            return;
        }
        String value;
        try {
            value = prefs.getString(key, null);
        } catch (ClassCastException e) {
            return;
        }
        if (value == null) {
            return;
        }
        // Only the screen on show takes changes; a detached instance has nothing to update.
        Context context = getContext();
        if (context == null) {
            return;
        }
        ViewerPreference viewerPref = ViewerPreference.getInstance();
        try {
            if (key.equals(context.getString(R.string.viewer_bookmark_key))) {
                ViewerSettings.PageJump pageJump = ViewerSettings.PageJump.valueOf(value);
                if (pageJump == viewerPref.getBookmarkPosition()) {
                    return;
                }
                viewerPref.setBookmarkPosition(context, pageJump);
                configData.setPageJump(pageJump);
                ViewerDetailConfigActivity.setBookmarkPosition(pageJump);
            } else if (key.equals(context.getString(R.string.viewer_margin_key))) {
                ViewerSettings.ColorMode colorMode = ViewerSettings.ColorMode.valueOf(value);
                if (colorMode == viewerPref.getColorTheme()) {
                    return;
                }
                viewerPref.setColorTheme(context, colorMode);
                configData.setColorMode(colorMode);
                ViewerDetailConfigActivity.setColorMode(colorMode);
            } else if (key.equals(context.getString(R.string.viewer_effect_key))) {
                ViewerSettings.PageEffect effect = ViewerSettings.PageEffect.valueOf(value);
                if (effect == viewerPref.getEffect()) {
                    return;
                }
                viewerPref.setEffect(context, effect);
                configData.setPageEffect(effect);
                ViewerDetailConfigActivity.setPageEffect(effect);
            } else if (key.equals(context.getString(R.string.viewer_tap_key))) {
                ViewerSettings.Navigation navigation = ViewerSettings.Navigation.valueOf(value);
                if (navigation == viewerPref.getTapMode()) {
                    return;
                }
                viewerPref.setTapMode(context, navigation);
                configData.setNavigation(navigation);
                ViewerDetailConfigActivity.setTapMode(navigation);
            } else if (key.equals(context.getString(R.string.viewer_volume_key))) {
                int volumeKey = Integer.parseInt(value);
                if (volumeKey == viewerPref.getPageNumber()) {
                    return;
                }
                viewerPref.setPageNumber(volumeKey);
                ViewerDetailConfigActivity.setVolumeButton(volumeKey);
            } else if (key.equals(context.getString(R.string.viewer_fontface_key))) {
                ViewerSettings.FontFace fontFace = ViewerSettings.FontFace.valueOf(value);
                if (fontFace == viewerPref.getFontKind()) {
                    return;
                }
                viewerPref.setFontKind(context, fontFace);
                configData.setFontFace(fontFace);
                ViewerDetailConfigActivity.setFontFace(fontFace);
                restartRequired = true;
            } else if (key.equals(context.getString(R.string.viewer_direction_key))) {
                ViewerSettings.Direction direction = ViewerSettings.Direction.valueOf(value);
                if (direction == viewerPref.getDirection()) {
                    return;
                }
                viewerPref.setDirection(context, direction);
                configData.setDirection(direction);
                ViewerDetailConfigActivity.setWritingDirection(direction);
                restartRequired = true;
            } else if (key.equals(context.getString(R.string.viewer_font_size_key))) {
                ViewerSettings.FontSize fontSize = ViewerSettings.FontSize.valueOf(value);
                configData.setFontSize(fontSize);
                ViewerDetailConfigActivity.setFontSize(fontSize);
            } else if (key.equals(context.getString(R.string.viewer_margin_size_key))) {
                ViewerSettings.MarginSize margin = ViewerSettings.MarginSize.valueOf(value);
                configData.setMargin(margin);
                ViewerDetailConfigActivity.setMargin(margin);
            } else {
                return;
            }
        } catch (IllegalArgumentException e) {
            return;
        }
        settingChanged = true;
        // The viewer takes the new settings by reopening the book.
        configData.setFlag(true);
    }
}
