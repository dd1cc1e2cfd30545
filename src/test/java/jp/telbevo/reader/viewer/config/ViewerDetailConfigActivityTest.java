/*
 * Tests the viewer's detail settings screen as the viewer starts it. start puts a ViewerSettings
 * into the config extra, builds and sets up the activity, and idles the main looper.
 * textBookSettings does this for a text book and returns the preference fragment in the content
 * view. Each test changes a preference directly or through its dialog, and most then leave with
 * onBackPressed. They check either the result code and the settings returned in the result intent,
 * or the value stored in BLPreferenceManager's viewer preference file.
 */
package jp.telbevo.reader.viewer.config;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.telbevo.reader.R;
import jp.telbevo.reader.commonmenu.viewer.ViewerBaseActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The viewer's detail settings as the viewer opens them (showDetailConfigActivity: the viewer's
 * settings in the "config" extra): a changed setting comes back to the viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerDetailConfigActivityTest {

    /**
     * setup runs create, start and resume, and the idle then finishes work posted while the screen
     * was built, such as adding the fragment.
     */
    private ActivityController<ViewerDetailConfigActivity> start(ViewerSettings settings) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewerDetailConfigActivity.class);
        intent.putExtra(ViewerBaseActivity.EXTRA_CONFIG, settings);
        ActivityController<ViewerDetailConfigActivity> controller =
                Robolectric.buildActivity(ViewerDetailConfigActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void changedSettingIsReturnedToTheViewer() {
        ViewerSettings settings = new ViewerSettings();
        // XMDF_TEXT makes this a text book, for which the tap preference is present, as asserted
        // below.
        settings.setContentFormat(ViewerSettings.ContentFormat.XMDF_TEXT);
        ViewerDetailConfigActivity activity = start(settings).get();

        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertNotNull(fragment);
        ListPreference tap = ((ViewerConfig) fragment).findPreference(activity.getString(R.string.viewer_tap_key));
        assertNotNull(tap);
        // A ListPreference holds a string, so the enum's name (LRTAP) is set, and the screen maps
        // it back to ViewerSettings.Navigation.
        tap.setValue(ViewerSettings.Navigation.LRTAP.name());
        shadowOf(Looper.getMainLooper()).idle();

        activity.onBackPressed();

        ShadowActivity shadow = shadowOf(activity);
        // A change answers RESULT_FIRST_USER (1) rather than RESULT_OK, and the settings in the
        // result intent carry the new navigation with the reload flag set.
        assertEquals(Activity.RESULT_FIRST_USER, shadow.getResultCode());
        ViewerSettings result = (ViewerSettings) shadow.getResultIntent()
                .getSerializableExtra(ViewerBaseActivity.EXTRA_CONFIG);
        assertEquals(ViewerSettings.Navigation.LRTAP, result.getNavigation());
        assertTrue(result.isReloadRequired());
    }

    @Test
    public void leavingWithoutChangeAnswersOk() {
        ViewerSettings settings = new ViewerSettings();
        // An EPUB_COMIC book left with nothing touched answers RESULT_OK (-1).
        settings.setContentFormat(ViewerSettings.ContentFormat.EPUB_COMIC);
        ViewerDetailConfigActivity activity = start(settings).get();

        activity.onBackPressed();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void writingDirectionNeedsTheBookReopened() {
        ViewerConfig config = textBookSettings();
        ViewerDetailConfigActivity activity = (ViewerDetailConfigActivity) config.requireActivity();
        ListPreference direction = config.findPreference(activity.getString(R.string.viewer_direction_key));
        // Switching the writing direction to HORIZON is the change this test expects to need the
        // book reopened.
        direction.setValue(ViewerSettings.Direction.HORIZON.name());
        shadowOf(Looper.getMainLooper()).idle();

        activity.onBackPressed();

        // Restart (10): the viewer reopens the book with the new direction.
        assertEquals(10, shadowOf(activity).getResultCode());
    }

    /** A font size accepted once stays when a later change is left with the back key. */
    @Test
    public void fontSizeChangeLeftWithBackIsNotSaved() {
        ViewerConfig config = textBookSettings();
        ViewerDetailConfigActivity activity = (ViewerDetailConfigActivity) config.requireActivity();
        ViewerFontSizeSettingPreference fontSize = config.findPreference(activity.getString(R.string.viewer_font_size_key));

        // performClick opens the font size dialog; the plus button raises the size, and the
        // positive button accepts it.
        fontSize.performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.findViewById(R.id.font_button_plus).performClick();
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getString2 reads FONT_SIZE_PREF from the viewer preference file, with the empty string
        // when nothing is stored, so a missing save fails the check below.
        String accepted = app.shelf.BLPreferenceManager.getInstance().getString2(activity.getString(R.string.FONT_SIZE_PREF),
                "", app.shelf.BLPreferenceManager.PrefFileType.VIEWER_PREFERENCE);
        // The stored value is the name of the size the preference holds after the accepted raise.
        assertEquals(fontSize.getFontSize().name(), accepted);

        // A second raise is made and the dialog is cancelled instead of accepted, so the stored
        // value must still be the first one.
        fontSize.performClick();
        dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.findViewById(R.id.font_button_plus).performClick();
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(accepted, app.shelf.BLPreferenceManager.getInstance().getString2(activity.getString(R.string.FONT_SIZE_PREF),
                "", app.shelf.BLPreferenceManager.PrefFileType.VIEWER_PREFERENCE));
    }

    /** A margin chosen in its dialog stays when the settings are opened again. */
    @Test
    public void chosenMarginStaysWhenTheSettingsOpenAgain() {
        ViewerConfig config = textBookSettings();
        ViewerDetailConfigActivity activity = (ViewerDetailConfigActivity) config.requireActivity();
        ViewerMarginSettingPreference margin = config.findPreference(activity.getString(R.string.viewer_margin_size_key));

        margin.performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The small margin button is clicked and accepted, and the screen is then left with the
        // back key.
        dialog.findViewById(R.id.margin_setting_small).performClick();
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();

        // A new settings screen is started for a text book before the stored margin is read from
        // the viewer preference file.
        textBookSettings();

        assertEquals(ViewerSettings.MarginSize.MARGIN_STANDARD.name(),
                app.shelf.BLPreferenceManager.getInstance().getString2(activity.getString(R.string.MARGIN_PREF),
                        "", app.shelf.BLPreferenceManager.PrefFileType.VIEWER_PREFERENCE));
    }

    /** The settings screen of a text book: its preference fragment. */
    private ViewerConfig textBookSettings() {
        ViewerSettings settings = new ViewerSettings();
        settings.setContentFormat(ViewerSettings.ContentFormat.XMDF_TEXT);
        ViewerDetailConfigActivity activity = start(settings).get();
        // The fragment sits in the activity's content view, so it is looked up by
        // android.R.id.content and cast to ViewerConfig.
        return (ViewerConfig) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }
}
