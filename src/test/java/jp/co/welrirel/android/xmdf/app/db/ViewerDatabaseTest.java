package jp.co.welrirel.android.xmdf.app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.welrirel.android.xmdf.BookMark;
import jp.co.welrirel.android.xmdf.FontInfo;

/** The XMDF viewer's own database: reader settings and saved positions. */
@RunWith(RobolectricTestRunner.class)
public class ViewerDatabaseTest {

    private static DaoFactory dao() {
        return DaoFactory.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void settingsReadBackAsFontInfoAndUnsetKeysAnswerMinusOne() {
        T_BookConfig config = dao().getBookConfig();
        assertEquals(-1, config.read(20));
        config.insert(2, false);
        config.insert(12, Integer.valueOf(0xFFFF0000));
        config.insert(10, 200);
        config.insert(23, -1);
        config.insert(2, true);

        FontInfo info = config.read();
        assertTrue(info.getDirection());
        assertEquals(0xFFFF0000, info.getForegroundColor());
        assertEquals(200, info.getMagnifyRate());
        assertEquals(1, info.getColumnSetting());
        assertTrue(info.getColumnCenterSpread());
        assertEquals(4, config.getCount());
        config.truncate();
        assertEquals(0, config.getCount());
    }

    @Test
    public void positionsAreKeptPerBookAndSlot() {
        T_BookMarkForViewer marks = dao().getBookMarkForViewer();
        BookMark last = new BookMark();
        last.setFlowID(1);
        last.setFlowIndex(4);
        last.setOffset(4096);
        marks.insert(last, "/books/a.zbf", 3);
        last.setFlowIndex(5);
        marks.insert(last, "/books/a.zbf", 3);
        marks.insert(new BookMark(), "/books/b.zbf", 1);

        assertEquals(5L, marks.read("/books/a.zbf", 3).getFlowIndex());
        assertNull(marks.read("/books/a.zbf", 1));
        assertEquals(1, marks.getIds(3).size());
        marks.delete("/books/a.zbf", 3);
        assertNull(marks.read("/books/a.zbf", 3));
        assertFalse(marks.getIds(1).isEmpty());
    }
}
