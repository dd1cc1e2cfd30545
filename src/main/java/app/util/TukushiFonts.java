/*
 * Checks for and deletes font files of the two faces TUKUSHI_MINCHO and TUKUSHI_GOTHIC in the
 * environment's font directory, with file names taken from a resource bundle. prepareFontDir
 * resolves the directory into the shared fontDir before each check or deletion. hasFont tests one
 * main file per face, and getSelection combines both results into a FontSelection, which picks
 * what deleteFonts removes and how removeFontFiles updates FontPreference afterwards.
 */
package app.util;

import jp.telbevo.reader.R;
import android.content.Context;

import app.exception.ApiException2;
import app.exception.ShelfException;
import app.preference.FontPreference;
import app.shelf.CommonEnvironment;
import app.toast.ToastManager;
import jp.telbevo.reader.viewer.config.ViewerSettings;

import java.io.File;
import java.util.ResourceBundle;

public abstract class TukushiFonts {
    /**
     * If the lookup throws, fontDir keeps the value from an earlier call, which may be null.
     * Returns true only for an existing directory.
     */
    public static boolean prepareFontDir() {
        try {
            fontDir = CommonEnvironment.getEnvironmentModel().getFontDirectory();
        } catch (ShelfException ex) {
            LogUtil2.logException(ex);
        } catch (ApiException2 apie) {
            LogUtil2.logException(apie);
        }
        if (null != fontDir) {
            return (fontDir.exists() && fontDir.isDirectory());
        }

        return false;
    }

    public static boolean hasBothFonts() {
        boolean minchoValue = hasFont(ViewerSettings.FontFace.TUKUSHI_MINCHO);
        boolean gothicValue = hasFont(ViewerSettings.FontFace.TUKUSHI_GOTHIC);

        return (minchoValue && gothicValue);
    }

    /**
     * Presence is judged by the face's main file alone; its other files are not checked. Any other
     * face, or an unusable directory, gives false. A missing bundle key throws
     * MissingResourceException.
     */
    public static boolean hasFont(ViewerSettings.FontFace fontFace) {
        File mainMinchoFileXmdf = null;
        File mainGothicFileXmdf = null;

        String mainFileNameXmdf;
        String mainGothicNameXmdf;

        int result = 0;
        ResourceBundle bundle = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");
        if (!prepareFontDir())
            return false;

        if (ViewerSettings.FontFace.TUKUSHI_MINCHO == fontFace) {
            mainFileNameXmdf = bundle.getString("FontMainNameXMDF").trim();
            mainMinchoFileXmdf = new File(fontDir.toString() + File.separator, mainFileNameXmdf);
            if (mainMinchoFileXmdf.exists())
                result = 1;
        }
        if (ViewerSettings.FontFace.TUKUSHI_GOTHIC == fontFace) {
            mainGothicNameXmdf = bundle.getString("FontMainGothicNameXMDF").trim();
            mainGothicFileXmdf = new File(fontDir.toString() + File.separator, mainGothicNameXmdf);
            if (mainGothicFileXmdf.exists())
                result = 1;
        }
        return (1 == result);
    }

    /**
     * Removes only the faces getSelection finds present. With ALL, the first removal sees the
     * gothic face still present and stores its name, then the second sees NONE and clears it. The
     * null context means no toast is shown.
     */
    public static void deleteFonts() {
        FontSelection selection = getSelection();
        if (FontSelection.ALL == selection) {
            removeFontFiles(null, ViewerSettings.FontFace.TUKUSHI_MINCHO);
            removeFontFiles(null, ViewerSettings.FontFace.TUKUSHI_GOTHIC);
        } else if (FontSelection.TUKUSHI_MINCHO == selection) {
            removeFontFiles(null, ViewerSettings.FontFace.TUKUSHI_MINCHO);
        } else if (FontSelection.TUKUSHI_GOTHIC == selection) {
            removeFontFiles(null, ViewerSettings.FontFace.TUKUSHI_GOTHIC);
        }
    }

    /**
     * Deletes four files per face, skipping missing ones; delete results are not checked. An
     * unknown face deletes nothing but still refreshes the preference.
     */
    public static void removeFontFiles(Context context, ViewerSettings.FontFace fontFace) {
        File fontFileXmdf = null;
        File fontFileDotbook = null;
        File fontGaijiFileDotbook = null;
        File fontKigoFileDotbook = null;
        String fontNameXmdf;
        String fontNameDotbook;
        String fontGaijiDotbook;
        String fontKigoDotbook;

        ResourceBundle bundle = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");

        if (!prepareFontDir())
            return;

        if (ViewerSettings.FontFace.TUKUSHI_MINCHO == fontFace) {
            fontNameXmdf = bundle.getString("FontMainNameXMDF").trim();
            fontFileXmdf = new File(fontDir.toString() + File.separator, fontNameXmdf);
            if (fontFileXmdf.exists())
                fontFileXmdf.delete();

            fontNameDotbook = bundle.getString("FontMainNameDotbook").trim();
            fontFileDotbook = new File(fontDir.toString() + File.separator, fontNameDotbook);
            if (fontFileDotbook.exists())
                fontFileDotbook.delete();

            fontGaijiDotbook = bundle.getString("FontGaijiNameDotbook").trim();
            fontGaijiFileDotbook = new File(fontDir.toString() + File.separator, fontGaijiDotbook);
            if (fontGaijiFileDotbook.exists())
                fontGaijiFileDotbook.delete();

            fontKigoDotbook = bundle.getString("FontKigoNameDotbook").trim();
            fontKigoFileDotbook = new File(fontDir.toString() + File.separator, fontKigoDotbook);
            if (fontKigoFileDotbook.exists())
                fontKigoFileDotbook.delete();
        }
        if (ViewerSettings.FontFace.TUKUSHI_GOTHIC == fontFace) {
            fontNameXmdf = bundle.getString("FontMainGothicNameXMDF").trim();
            fontFileXmdf = new File(fontDir.toString() + File.separator, fontNameXmdf);
            if (fontFileXmdf.exists())
                fontFileXmdf.delete();

            fontNameDotbook = bundle.getString("FontMainGothicNameDotbook").trim();
            fontFileDotbook = new File(fontDir.toString() + File.separator, fontNameDotbook);
            if (fontFileDotbook.exists())
                fontFileDotbook.delete();

            fontGaijiDotbook = bundle.getString("FontGaijiGothicNameDotbook").trim();
            fontGaijiFileDotbook = new File(fontDir.toString() + File.separator, fontGaijiDotbook);
            if (fontGaijiFileDotbook.exists())
                fontGaijiFileDotbook.delete();

            fontKigoDotbook = bundle.getString("FontKigoGothicNameDotbook").trim();
            fontKigoFileDotbook = new File(fontDir.toString() + File.separator, fontKigoDotbook);
            if (fontKigoFileDotbook.exists())
                fontKigoFileDotbook.delete();
        }

        // Re-evaluated after deletion: nothing left clears the font name and the viewer flag, and
        // a single remaining face becomes the stored font. With both still present, the preference
        // is left as it was. Example: removing TUKUSHI_MINCHO while both exist stores the gothic
        // font name.
        FontPreference fontPref = FontPreference.getInstance();
        FontSelection selection = getSelection();
        if (FontSelection.NONE == selection) {
            fontPref.setFromViewer(false);
            fontPref.setFontName("");
        } else if (FontSelection.TUKUSHI_GOTHIC == selection) {
            fontPref.setFontName(bundle.getString("TUKUSHI_GOTHIC_FONTNAME").trim());
        } else if (FontSelection.TUKUSHI_MINCHO == selection) {
            fontPref.setFontName(bundle.getString("TUKUSHI_MINCHO_FONTNAME").trim());
        }
        // The toast appears only when a context is given.
        if (context != null) {
            ToastManager.getInstance().show(context.getString(R.string.T_SUCCESS_FONT_DELETE), false, 2000);
        }
    }

    /**
     * NONE means neither face's main file exists and ALL means both do.
     */
    public static enum FontSelection {
        NONE, TUKUSHI_MINCHO, TUKUSHI_GOTHIC, ALL;
    }

    /**
     * Each hasFont call reloads the bundle and resolves the directory again, so this reflects the
     * files at the moment of the call.
     */
    public static FontSelection getSelection() {
        FontSelection result = FontSelection.NONE;

        boolean minchoValue = hasFont(ViewerSettings.FontFace.TUKUSHI_MINCHO);
        boolean gothicValue = hasFont(ViewerSettings.FontFace.TUKUSHI_GOTHIC);

        if (minchoValue && gothicValue) {
            result = FontSelection.ALL;
        } else if (minchoValue && !gothicValue) {
            result = FontSelection.TUKUSHI_MINCHO;
        } else if (gothicValue && !minchoValue) {
            result = FontSelection.TUKUSHI_GOTHIC;
        }
        return result;
    }

    /**
     * Set by prepareFontDir and read by every file operation in this class.
     */
    private static File fontDir = null;
}
