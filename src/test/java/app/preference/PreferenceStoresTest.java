package app.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import app.shelf.BLPreferenceManager;

/** The preference stores the shelf, sync and viewer jobs rest on (local preference files). */
@RunWith(RobolectricTestRunner.class)
public class PreferenceStoresTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        BLPreferenceManager.getInstance().connect(context);
    }

    @Test
    public void onlyKnownErrorCodesAreKeptAndNullClearsTheStoredOne() {
        ErrorStateStore store = ErrorStateStore.getInstance();
        assertTrue(store.saveErrorCode("10605"));
        assertFalse(store.saveErrorCode("99999"));
        assertEquals("10605", store.getErrorCode());
        assertFalse(store.saveErrorCode(null));
        assertNull(store.getErrorCode());
    }

    @Test
    public void shelfLockChecksTheStoredPasswordHash() {
        LockDialogSettings lock = LockDialogSettings.getInstance();
        assertTrue(lock.setPassword(context, "1234"));
        lock.setLocked(context, true);
        lock.loadLockSettings(context);
        assertTrue(lock.isLocked());
        assertTrue(lock.hasPassword());
        assertTrue(lock.checkPassword("1234"));
        assertFalse(lock.checkPassword("4321"));

        lock.clearLock(context);
        lock.loadLockSettings(context);
        assertFalse(lock.isLocked());
        assertFalse(lock.hasPassword());
    }

    @Test
    public void offlineReadingExpiresAfterTheConfiguredDaysUntilReset() {
        LastMemberCheck check = new LastMemberCheck();
        Calendar recent = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        recent.add(Calendar.DAY_OF_MONTH, -29);
        check.setLastCheckDate(recent);
        assertFalse(new LastMemberCheck().isOfflineLimitExceeded());

        Calendar old = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        old.add(Calendar.DAY_OF_MONTH, -31);
        check.setLastCheckDate(old);
        assertTrue(new LastMemberCheck().isOfflineLimitExceeded());

        // Once exceeded it stays so, even after the clock reads a recent check again in memory.
        LastMemberCheck reloaded = new LastMemberCheck();
        assertTrue(reloaded.getExpiredOfflineLimit());
        reloaded.resetExpiredOfflineLimit();
        assertFalse(new LastMemberCheck().getExpiredOfflineLimit());
    }

    @Test
    public void recentlyReadBooksKeepTheLatestFirstWithoutDuplicates() {
        // As the viewer does: a new store for each book opened.
        new RecentlyReadBooks(context).clear();
        new RecentlyReadBooks(context).add("100", "1");
        new RecentlyReadBooks(context).add("200", "2");
        new RecentlyReadBooks(context).add("100", "1");
        RecentlyReadBooks reloaded = new RecentlyReadBooks(context);
        assertEquals(2, reloaded.getCount());
        ArrayList list = reloaded.getRecentlyReadBooks();
        assertEquals("100", ((String[]) list.get(0))[0]);
        assertEquals("200", ((String[]) list.get(1))[0]);
    }

    @Test
    public void recommendRequestsAreKeptPerKind() {
        RecommendRequestPreference pref = new RecommendRequestPreference();
        pref.saveRequest(12, 3, RecommendRequestPreference.RequestKind.SAMPLE);
        pref.saveDefault(-1, -1);
        assertEquals(12, pref.getTitleIdLimit(RecommendRequestPreference.RequestKind.SAMPLE));
        assertEquals(3, pref.getVolNoLimit(RecommendRequestPreference.RequestKind.SAMPLE));
        assertEquals(-1, pref.getTitleId(RecommendRequestPreference.RequestKind.OLD));
    }
}
