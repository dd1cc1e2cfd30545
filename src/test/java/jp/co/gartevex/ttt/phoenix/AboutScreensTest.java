package jp.co.gartevex.ttt.phoenix;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import app.model.DownloadEntry;
import jp.telbevo.reader.R;
import jp.telbevo.reader.viewer.ViewerContents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutScreensTest {

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The book's about screen, from the extras named by the string resources. */
    @Test
    public void aboutBookShowsTheExtras() {
        android.content.Context c = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(c, AboutBook.class)
                .putExtra(c.getString(R.string.vj_intent_dataneme_booktitle), "Title")
                .putExtra(c.getString(R.string.vj_intent_dataneme_bookauthor), "Author")
                .putExtra(c.getString(R.string.vj_intent_dataneme_bookpublisher), "Press");
        AboutBook a = Robolectric.buildActivity(AboutBook.class, intent).setup().get();
        assertEquals("Title", text(a, R.id.vj_TextViewTitle));
        assertEquals("著　者 ： Author", text(a, R.id.vj_TextViewAuthor));
        assertEquals("発行所 ： Press", text(a, R.id.vj_TextViewPublisher));
    }

    /** With a book path the title comes from the book; a space goes before its first bracket. */
    @Test
    public void aboutBookSpacesTheTitleBeforeItsFirstBracket() {
        ViewerContents contents = new ViewerContents(new DownloadEntry());
        contents.setContentTitle("(新)ABC「上」(1)");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AboutBook.class)
                .putExtra("CurrentBookPath", "/tmp/book")
                .putExtra("viewerContents", contents);
        AboutBook a = Robolectric.buildActivity(AboutBook.class, intent).setup().get();
        assertEquals("(新)ABC 「上」(1)", text(a, R.id.vj_TextViewTitle));
    }

    /** The engine's about screen. */
    @Test
    public void engineAboutShowsTheCoreVersion() {
        BookViewerAbout a = Robolectric.buildActivity(BookViewerAbout.class).setup().get();
        assertEquals("Core7 20110920-1 NS", text(a, R.id.vj_TextViewCoreVersion));
    }
}
