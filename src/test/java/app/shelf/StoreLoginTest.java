/*
 * Exercises StoreApiClient login against the store server under Robolectric: password login, a
 * wrong password, one-time-token login, and a key the store no longer accepts. setUp resets the
 * server, initialises the client and stores an empty account, so each test starts as a fresh
 * install. Outcomes are read from the RequestState: isFinished stays false on success and is true
 * on failure, with the store's code available from getErrorInfo().getCurrentPage().
 */
package app.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.preference.AccountManager;
import storeserver.StoreServer;

/** The login part: StoreApiClient.login against the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoreLoginTest {

    @Before
    public void setUp() {
        // Resetting the server gives every test the same known accounts.
        StoreServer.start().reset();
        StoreApiClient.getInstance().init(RuntimeEnvironment.getApplication());
        // a fresh install: no account stored
        storeAccount("", "");
    }

    /** The account and key as the boot stores them after a login (MainProcessActivity). */
    private static void storeAccount(String userId, String authKey) {
        // Loads, sets and saves in that order, as the boot does. Requests made afterwards carry
        // this stored account and key.
        AccountManager.getInstance().load();
        AccountManager.getInstance().setAccount(userId, authKey);
        AccountManager.getInstance().save();
    }

    @Test
    public void passwordLoginReturnsTheAuthKey() throws Exception {
        RequestState session = new RequestState();
        // A correct password returns the auth key and leaves the session unfinished.
        String authKey = StoreApiClient.getInstance().login(session, "reader@example.com", "reader-pass-1");
        assertEquals("AK-READER-0001", authKey);
        assertFalse(session.isFinished());
        // the requests carry the key stored: the member check answers for its account
        storeAccount("reader@example.com", authKey);
        // The member check passes only once the returned key is stored with its account.
        assertTrue(StoreApiClient.getInstance().checkMember(new RequestState()));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        RequestState session = new RequestState();
        // A wrong password gives no key, finishes the session, and records the login-failed code.
        String authKey = StoreApiClient.getInstance().login(session, "reader@example.com", "wrong");
        assertNull(authKey);
        assertTrue(session.isFinished());
        assertEquals(StoreServer.CODE_LOGIN_FAILED, session.getErrorInfo().getCurrentPage());
        // The account stored in setUp is still empty, so the member check fails too.
        assertFalse(StoreApiClient.getInstance().checkMember(new RequestState()));
    }

    @Test
    public void oneTimeTokenLoginGivesTheAccountAndABadTokenIsRefused() {
        java.util.HashMap login = new java.util.HashMap();
        // A known token fills the map with user_id and auth_key.
        assertTrue(StoreApiClient.getInstance().loginWithToken(new RequestState(), "OTT-SECOND-0002", login));
        assertEquals("second@example.com", login.get("user_id"));
        assertEquals("AK-SECOND-0002", login.get("auth_key"));
        RequestState refused = new RequestState();
        // An unknown token gives false and the same login-failed code.
        assertFalse(StoreApiClient.getInstance().loginWithToken(refused, "OTT-UNKNOWN", new java.util.HashMap()));
        assertEquals(StoreServer.CODE_LOGIN_FAILED, refused.getErrorInfo().getCurrentPage());
    }

    @Test
    public void aKeyThatIsNoAccountsIsAnsweredNeedLogin() throws Exception {
        // a key the store no longer knows (an expired or wrong one) is refused with 30000
        storeAccount("reader@example.com", "AK-READER-EXPIRED");
        RequestState session = new RequestState();
        assertFalse(StoreApiClient.getInstance().checkMember(session));
        // The store answers an unknown key with the need-login code.
        assertEquals(StoreServer.CODE_NEED_LOGIN, session.getErrorInfo().getCurrentPage());
    }
}
