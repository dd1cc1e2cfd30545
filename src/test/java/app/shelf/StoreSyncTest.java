/*
 * Covers the StoreApiClient side of the shelf sync under Robolectric. Purchase history is written
 * through BookShelfDao, and a cloud shelf is sent and read back with its revision number. Before
 * each test, setUp resets the server, initialises the domain list, the DAO and the client, logs
 * in, stores the account with the key returned, and restores the session. Every request below
 * depends on that order.
 */
package app.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.model.BookRecord;
import app.model.DownloadEntry;
import app.model.ShelfCollection;
import app.preference.AccountManager;
import storeserver.StoreServer;

/**
 * The StoreApiClient side of the shelf sync: purchase history into book_title_volume
 * through the DAO, and a cloud shelf set and read back with its revision.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreSyncTest {

    private RequestState session;

    @Before
    public void setUp() throws Exception {
        StoreServer.start().reset();
        app.shelf.DomainListManager.getInstance().init(RuntimeEnvironment.getApplication());
        BookShelfDao.getInstance().init(RuntimeEnvironment.getApplication());
        StoreApiClient.getInstance().init(RuntimeEnvironment.getApplication());
        session = new RequestState();
        // the account and its key, stored as the boot stores them (the requests carry the key)
        AccountManager.getInstance().load();
        // The key comes straight from the login, so every later request carries a key the server
        // accepts.
        AccountManager.getInstance().setAccount("reader@example.com",
                StoreApiClient.getInstance().login(session, "reader@example.com", "reader-pass-1"));
        AccountManager.getInstance().save();
        // Restores the session for the stored user before any sync call.
        StoreApiClient.getInstance().restoreSession("reader@example.com");
    }

    @Test
    public void purchaseHistoryGoesIntoTheDatabase() throws Exception {
        BookShelfDao dao = BookShelfDao.getInstance();
        // syncContents fetches the purchase history and writes it through the DAO. An unfinished
        // session means the sync met no error.
        dao.syncContents(session);
        assertFalse(session.isFinished());
        // The volume stored under "C1001002" has location "1001".
        DownloadEntry volume = dao.getTitleVolume("C1001002");
        assertNotNull(volume);
        assertEquals("1001", volume.getLocation());
        // Volume 001 of title 1002 is bought and volume 003 of title 1001 is not, and both titles
        // sit on the default shelf.
        assertTrue(dao.isVolumePurchased("1002", "001"));
        assertFalse(dao.isVolumePurchased("1001", "003"));
        assertEquals(2, dao.countShelfTitles(dao.getDefaultShelfId()));
    }

    @Test
    public void cloudShelfIsStoredWithARevision() throws Exception {
        ShelfCollection sent = new ShelfCollection();
        ArrayList<String[]> items = new ArrayList<>();
        // An item row whose second field, "1001", is the one read back at the end.
        items.add(new String[]{"1", "1001", "001", "1", "0"});
        sent.setItems(items);
        // Every other part of the collection is set to an empty list before the send.
        sent.setLabels(new ArrayList<String[]>());
        sent.setItemOrder(new ArrayList<String[]>());
        sent.setSettings(new ArrayList<String[]>());
        sent.setDateEntries(new ArrayList<String[]>());
        sent.setOptions(new ArrayList<String[]>());
        StoreApiClient.getInstance().syncCloudData(session, sent, "shelf");
        assertFalse(session.isFinished());
        // syncCloudData writes the new revision, "1", into the sent collection.
        assertEquals("1", sent.getRevNo());

        // Reading the shelf back gives the same revision and the single item, with "1001" in its
        // second field.
        ShelfCollection read = StoreApiClient.getInstance().getCloudData(session, "shelf", "0");
        assertEquals("1", read.getRevNo());
        assertEquals(1, read.getItems().size());
        assertEquals("1001", read.getItems().get(0)[1]);
    }

    @Test
    public void theSearchAnswersTheTitlesOfTheKeywordAsked() throws Exception {
        // the home's free-reading search of type 16 asks for tag "2" (WebViewUtil.getTagId), and
        // only one title of the catalogue carries it
        ArrayList books = StoreApiClient.getInstance().getFreeReadingBooks(session, 16);
        assertEquals(1, books.size());
        assertEquals("1002", ((BookRecord) books.get(0)).getCode());
    }
}
