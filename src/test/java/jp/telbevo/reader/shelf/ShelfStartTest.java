/*
 * Sets up the shelf's data the way the boot does: CommonEnvironment, then the DAO, then
 * DomainListManager. It puts one purchased volume into book_title_volume and onto the collection
 * shelf, then starts BSFragmentActivity with the extras of a plain start. It checks the pager's
 * page order and its opening page. It then moves to the collection shelf and checks that its grid
 * shows the one book, with the remaining cells of the row left blank.
 */
package jp.telbevo.reader.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.model.BookDraft;
import app.shelf.BookShelfDao;
import app.shelf.CommonEnvironment;
import app.shelf.DomainListManager;
import jp.telbevo.reader.R;
import jp.telbevo.reader.main.MainProcessActivity;

/** The shelf's start as MainProcessActivity.openShelfActivity sends it, after the boot's set-up. */
@RunWith(RobolectricTestRunner.class)
public class ShelfStartTest {

    @Test
    public void plainStartShowsTheShelvesAndThePurchasedBook() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CommonEnvironment.initialize(app);
        BookShelfDao.getInstance().init(app);
        DomainListManager.getInstance().init(app);
        BookShelfDao dao = BookShelfDao.getInstance();
        ContentValues volume = new ContentValues();
        volume.put("title_id", "T900");
        volume.put("vol_no", "1");
        volume.put("contents_id", "C900001");
        volume.put("title_name", "Shelf Start Book");
        volume.put("title_kana", "SHELF START BOOK");
        volume.put("title_vol_name", "1");
        volume.put("purchase_date", "2026-01-02 03:04:05");
        // The row goes straight into the table, with only the columns a purchased volume needs
        // here; saveTitleVolume below is what places the title on the collection shelf.
        dao.getDatabase().insert("book_title_volume", null, volume);
        // as a store page's title detail puts it on the collection shelf
        BookDraft detail = new BookDraft();
        // setName, setPhone and setLabel take the title id, the volume number and the title name
        // of the row inserted above.
        detail.setName("T900");
        detail.setPhone("1");
        detail.setLabel("Shelf Start Book");
        dao.saveTitleVolume(detail, false);

        Intent intent = new Intent(app, BSFragmentActivity.class);
        // NONE asks for no particular page, so the pager's own default decides, which the assert
        // below expects to be page 1.
        intent.putExtra("primary_page", MainProcessActivity.ShelfPage.NONE);
        intent.putExtra("primary_tutorial", MainProcessActivity.TutorialShelf.NONE);
        // Casting null to String selects the String overload, so each extra is present but null.
        intent.putExtra("primary_title_id", (String) null);
        intent.putExtra("primary_vol_no", (String) null);
        intent.putExtra("order_group", (String) null);
        intent.putExtra("Extra_WebPageView_Url", (String) null);
        intent.putExtra("Extra_WebPageView_Url_CallBack", "");
        intent.putExtra("Extra_Web_Mask_View_Request", 0);
        intent.putExtra("Extra_OneTimeToken_Status", "");
        BSFragmentActivity activity = Robolectric.buildActivity(BSFragmentActivity.class, intent).setup().get();
        // setup() leaves posted work on the main looper; idling runs it so the pager and its
        // fragments exist before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = activity.findViewById(R.id.shelf_pager);
        // The opening page is 1, the home bookshelf, not page 0, which is ShelfHomeFragment.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(activity.getShelfFragment(0) instanceof ShelfHomeFragment);
        assertTrue(activity.getShelfFragment(1) instanceof BookshelfFragment);
        assertTrue(activity.getShelfFragment(2) instanceof DefaultShelfFragment);
        // The add-shelf page is found from the adapter's count because it is the last page,
        // whatever the number of shelves.
        assertTrue(activity.getShelfFragment(pager.getAdapter().getCount() - 1) instanceof AddShelfFragment);

        // Passing false switches pages without a smooth scroll, so no animation has to run; the
        // idle after it lets the page build its grid.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = activity.getShelfFragment(2).getView().findViewById(R.id.shelf_grid);
        assertTrue(grid.isShown());
        // The count is of books, not of cells: the grid holds more cells than this, as the checks
        // below show.
        assertEquals(1, ((ThumbnailAdapter) grid.getAdapter()).getBookCount());
        // the book's cover in the first cell; the row's padding cells stay blank
        assertTrue(((ViewGroup) grid.getChildAt(0)).getChildAt(0).isShown());
        assertFalse(((ViewGroup) grid.getChildAt(1)).getChildAt(0).isShown());
    }
}
