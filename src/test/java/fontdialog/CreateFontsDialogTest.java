package fontdialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.telbevo.reader.viewer.config.ViewerSettings.FontFace;

/**
 * The font dialog's rule: OK in a download mode chooses both Tsukushi faces; cancel chooses
 * none.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateFontsDialogTest {

    private CreateFontsDialog press(int button) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CreateFontsDialog fonts = new CreateFontsDialog(activity, CreateFontsDialog.FontDialogType.FONT_DL);
        AlertDialog dialog = fonts.showDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return fonts;
    }

    @Test
    public void okChoosesBothFaces() {
        assertEquals(Arrays.asList(FontFace.TUKUSHI_MINCHO, FontFace.TUKUSHI_GOTHIC),
                press(DialogInterface.BUTTON_POSITIVE).getSelectedFonts());
    }

    @Test
    public void cancelChoosesNone() {
        assertEquals(0, press(DialogInterface.BUTTON_NEGATIVE).getSelectedFonts().size());
    }
}
