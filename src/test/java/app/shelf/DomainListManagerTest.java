/*
 * Checks that DomainListManager first takes its domain list from a bundled asset and that update
 * replaces the list with the store's version. In each case the list decides which user agent a URL
 * gets. setUp resets the store server and connects the manager and BookShelfDao to the application
 * before each test.
 */
package app.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storeserver.StoreServer;

/**
 * The domain list starts from the asset the settings name, is updated from the store, and
 * decides the user agent.
 */
@RunWith(RobolectricTestRunner.class)
public class DomainListManagerTest {

    @Before
    public void setUp() {
        StoreServer.start().reset();
        Application app = RuntimeEnvironment.getApplication();
        // The manager and the DAO are connected before any lookup.
        DomainListManager.getInstance().connect(app);
        BookShelfDao.getInstance().init(app);
    }

    @Test
    public void assetListThenStoreListChooseTheUserAgent() {
        DomainListManager domains = DomainListManager.getInstance();
        // With the asset list, the store page gets the custom agent and the help host opens
        // outside the app. A null URL falls back to the default agent.
        assertEquals(DomainListManager.UserAgentType.CUSTOM_UA, domains.getUserAgentType("https://shop.example/store/top"));
        assertEquals(DomainListManager.UserAgentType.OUTSITE_BROWER, domains.getUserAgentType("https://help.shop.example/faq"));
        assertEquals(DomainListManager.UserAgentType.DEFAULT_UA, domains.getUserAgentType(null));

        // An update is due before the first store fetch.
        assertTrue(domains.isUpdateRequired());
        domains.update();
        // The store's list no longer maps the help host, so after update it gets the default agent
        // and no update is due.
        assertEquals(DomainListManager.UserAgentType.DEFAULT_UA, domains.getUserAgentType("https://help.shop.example/faq"));
        assertFalse(domains.isUpdateRequired());
    }
}
