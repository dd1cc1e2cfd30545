/*
 * Checks the app's preference-backed stores under Robolectric: error codes, the shelf lock,
 * offline-reading expiry, recently read books, recommend requests, and the account key that
 * KeystoreCipher encrypts. Before each test, setUp connects the shared BLPreferenceManager
 * singleton to the application. Several tests write through one instance and read back through a
 * new instance or a reload, so a pass shows the value reached the preference file and was not only
 * held in memory. The last test registers an in-memory KeyStore provider named "AndroidKeyStore"
 * so KeystoreCipher can run on the JVM, and removes it in a finally block so no later test sees
 * it.
 */
package app.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import app.shelf.BLPreferenceManager;
import app.shelf.KeystoreCipher;

/** The preference stores the shelf, sync and viewer jobs rest on (local preference files). */
@RunWith(RobolectricTestRunner.class)
public class PreferenceStoresTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The stores are used only after this shared manager is connected to the Robolectric
        // application, so the connection is made again before every test.
        BLPreferenceManager.getInstance().connect(context);
    }

    @Test
    public void onlyKnownErrorCodesAreKeptAndNullClearsTheStoredOne() {
        ErrorStateStore store = ErrorStateStore.getInstance();
        // "10605" is accepted and "99999" is refused, and the refused code does not replace the
        // one already kept. The assert that follows still reads "10605".
        assertTrue(store.saveErrorCode("10605"));
        assertFalse(store.saveErrorCode("99999"));
        assertEquals("10605", store.getErrorCode());
        // A null code reports false, yet it still clears the stored code, so the following read
        // gives null.
        assertFalse(store.saveErrorCode(null));
        assertNull(store.getErrorCode());
    }

    @Test
    public void shelfLockChecksTheStoredPasswordHash() {
        LockDialogSettings lock = LockDialogSettings.getInstance();
        // setPassword and setLocked write through the context. loadLockSettings then reads the
        // flags back, so the asserts check the stored values rather than the fields just set.
        assertTrue(lock.setPassword(context, "1234"));
        lock.setLocked(context, true);
        lock.loadLockSettings(context);
        assertTrue(lock.isLocked());
        assertTrue(lock.hasPassword());
        // Only the exact string given to setPassword passes. "4321" has the same digits in another
        // order and is refused.
        assertTrue(lock.checkPassword("1234"));
        assertFalse(lock.checkPassword("4321"));

        // clearLock removes both the locked flag and the password, which the reload then shows as
        // false for each.
        lock.clearLock(context);
        lock.loadLockSettings(context);
        assertFalse(lock.isLocked());
        assertFalse(lock.hasPassword());
    }

    @Test
    public void offlineReadingExpiresAfterTheConfiguredDaysUntilReset() {
        LastMemberCheck check = new LastMemberCheck();
        // The date is moved 29 days back in GMT. A new LastMemberCheck must read it from storage,
        // so setLastCheckDate has to persist it. Twenty-nine days is still inside the limit.
        Calendar recent = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        recent.add(Calendar.DAY_OF_MONTH, -29);
        check.setLastCheckDate(recent);
        assertFalse(new LastMemberCheck().isOfflineLimitExceeded());

        Calendar old = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // Thirty-one days back is past the limit. The configured boundary therefore lies between
        // 29 and 31 days.
        old.add(Calendar.DAY_OF_MONTH, -31);
        check.setLastCheckDate(old);
        assertTrue(new LastMemberCheck().isOfflineLimitExceeded());

        // Once exceeded it stays so, even after the clock reads a recent check again in memory.
        LastMemberCheck reloaded = new LastMemberCheck();
        // The expired flag survives into a new instance. resetExpiredOfflineLimit clears it in
        // storage, so the next new instance reads false.
        assertTrue(reloaded.getExpiredOfflineLimit());
        reloaded.resetExpiredOfflineLimit();
        assertFalse(new LastMemberCheck().getExpiredOfflineLimit());
    }

    @Test
    public void recentlyReadBooksKeepTheLatestFirstWithoutDuplicates() {
        // As the viewer does: a new store for each book opened.
        new RecentlyReadBooks(context).clear();
        // Each call opens a new store, as the viewer does, so every add must be persisted for the
        // next instance to see it.
        new RecentlyReadBooks(context).add("100", "1");
        new RecentlyReadBooks(context).add("200", "2");
        // Adding "100" again does not create a third entry. It moves "100" ahead of "200", which
        // gives a count of 2 and the order 100, 200.
        new RecentlyReadBooks(context).add("100", "1");
        RecentlyReadBooks reloaded = new RecentlyReadBooks(context);
        assertEquals(2, reloaded.getCount());
        // The list is raw. Each element is a String[] whose first field is the first argument
        // given to add.
        ArrayList list = reloaded.getRecentlyReadBooks();
        assertEquals("100", ((String[]) list.get(0))[0]);
        assertEquals("200", ((String[]) list.get(1))[0]);
    }

    @Test
    public void recommendRequestsAreKeptPerKind() {
        RecommendRequestPreference pref = new RecommendRequestPreference();
        // SAMPLE gets a title limit of 12 and a volume limit of 3. The saveDefault(-1, -1) that
        // follows does not overwrite them, and OLD reads -1.
        pref.saveRequest(12, 3, RecommendRequestPreference.RequestKind.SAMPLE);
        pref.saveDefault(-1, -1);
        assertEquals(12, pref.getTitleIdLimit(RecommendRequestPreference.RequestKind.SAMPLE));
        assertEquals(3, pref.getVolNoLimit(RecommendRequestPreference.RequestKind.SAMPLE));
        assertEquals(-1, pref.getTitleId(RecommendRequestPreference.RequestKind.OLD));
    }

    @Test
    public void aStoredAccountKeyTheKeystoreCannotDecryptIsSavedBackUnchanged() {
        BLPreferenceManager pref = BLPreferenceManager.getInstance();
        BLPreferenceManager.PrefFileType account = BLPreferenceManager.PrefFileType.ACCOUNT_PREFERENCE;
        AccountManager manager = AccountManager.getInstance();
        // AccountManager is a shared singleton, so its keystore flag is saved here and restored in
        // finally for the other tests.
        boolean usable = manager.isKeystoreUsable();
        try {
            // The value is written straight into the account preference, as if a keystore had
            // encrypted it earlier.
            pref.putString("store_useridkey", "c3RvcmVkIGFjY291bnQga2V5", account);
            pref.commitPrefs(account);
            // the keystore is to be used, but this JVM has none to decrypt the stored key with
            manager.setKeystoreUsable(true);
            // With the keystore marked usable and the status NORMAL, load tries to decrypt the
            // stored key and fails.
            KeystoreCipher.getInstance().setDecryptStatus(KeystoreCipher.DecryptStatus.NORMAL);
            manager.load();
            // A failed decryption leaves the auth key empty. save must then write back the
            // original stored text, not an empty or re-encrypted value, which the final assert
            // reads back.
            assertEquals("", manager.getAuthKey());
            manager.save();
            assertEquals("c3RvcmVkIGFjY291bnQga2V5", pref.getString("store_useridkey", "", account));
        } finally {
            manager.setKeystoreUsable(usable);
        }
    }

    @Test
    public void eachKeystoreCiphertextStillDecryptsAfterALaterEncryption() throws Exception {
        // One fresh AES key is shared by the fake keystore and by the direct Cipher below, so both
        // sides encrypt and decrypt with the same key.
        SecretKey key = KeyGenerator.getInstance("AES").generateKey();
        // addProvider appends the provider. Looking up the "AndroidKeyStore" KeyStore type by name
        // then finds the in-memory store.
        Security.addProvider(androidKeyStore(key));
        try {
            KeystoreCipher cipher = KeystoreCipher.getInstance();
            // a key stored by the earlier form: the ciphertext alone, its IV in the account preference
            Cipher earlier = Cipher.getInstance("AES/GCM/NoPadding");
            // A GCM init without parameters picks a random IV. It is kept in the account
            // preference, and the bare ciphertext alone is the stored value.
            earlier.init(Cipher.ENCRYPT_MODE, key);
            AccountManager.getInstance().setKeystoreIv(Base64.encodeToString(earlier.getIV(), Base64.DEFAULT));
            // NO_WRAP keeps the Base64 text on one line, so the stored value has no line breaks.
            String stored = Base64.encodeToString(earlier.doFinal("AK-EARLIER-0000".getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            // decrypt must accept a bare ciphertext by taking its IV from the account preference.
            assertEquals("AK-EARLIER-0000", cipher.decrypt(stored));

            // Both strings are encrypted before either is decrypted, so the second encryption must
            // not make the first ciphertext unreadable.
            String first = cipher.encrypt("AK-FIRST-0001");
            String second = cipher.encrypt("AK-SECOND-0002");
            assertEquals("AK-FIRST-0001", cipher.decrypt(first));
            assertEquals("AK-SECOND-0002", cipher.decrypt(second));
        } finally {
            // The provider is removed by name even when an assert fails, which restores the JVM's
            // provider list.
            Security.removeProvider("AndroidKeyStore");
        }
    }

    /** The device's AndroidKeyStore, holding the app's AES key under its alias. */
    private static Provider androidKeyStore(final SecretKey key) {
        // engineGetEntry and engineGetKey return the one test key for any alias and password. The
        // set, delete, store and load methods do nothing, so nothing written through KeyStore
        // changes what is read.
        final KeyStoreSpi store = new KeyStoreSpi() {
            @Override
            public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
                return new KeyStore.SecretKeyEntry(key);
            }
            public Key engineGetKey(String alias, char[] password) { return key; }
            public Certificate[] engineGetCertificateChain(String alias) { return null; }
            public Certificate engineGetCertificate(String alias) { return null; }
            public Date engineGetCreationDate(String alias) { return new Date(); }
            public void engineSetKeyEntry(String alias, Key k, char[] password, Certificate[] chain) { }
            public void engineSetKeyEntry(String alias, byte[] k, Certificate[] chain) { }
            public void engineSetCertificateEntry(String alias, Certificate cert) { }
            public void engineDeleteEntry(String alias) { }
            public Enumeration<String> engineAliases() { return Collections.enumeration(Collections.<String>emptyList()); }
            public boolean engineContainsAlias(String alias) { return true; }
            public int engineSize() { return 1; }
            public boolean engineIsKeyEntry(String alias) { return true; }
            public boolean engineIsCertificateEntry(String alias) { return false; }
            public String engineGetCertificateAlias(Certificate cert) { return null; }
            public void engineStore(OutputStream stream, char[] password) { }
            public void engineLoad(InputStream stream, char[] password) { }
        };
        // The provider offers one KeyStore service. Its newInstance hands back the same spi object
        // each time, so every lookup shares the single key.
        return new Provider("AndroidKeyStore", "1.0", "AndroidKeyStore") {
            {
                // newInstance is overridden, so the class name given here is never loaded.
                putService(new Service(this, "KeyStore", "AndroidKeyStore", "AndroidKeyStore", null, null) {
                    @Override
                    public Object newInstance(Object parameter) {
                        return store;
                    }
                });
            }
        };
    }
}
