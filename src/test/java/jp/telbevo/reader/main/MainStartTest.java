/*
 * Checks the routes MainActivity takes depending on the intent it is started with, using
 * Robolectric's record of started activities and sent broadcasts instead of real navigation. Each
 * test builds one activity with setup() and reads the intent it started. Where the route goes on,
 * it builds the next activity from that very intent, so a URL extra can be followed through
 * SplashActivity, RestartMainActivity and MainProcessActivity. A launcher start goes to the
 * splash, and a push with open_browser opens a view intent. A push with only open_url restarts the
 * app, a push-SDK payload reaches the push receiver, and the local-push action broadcasts the book
 * before restarting.
 */
package jp.telbevo.reader.main;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import app.push.PushControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's starts through MainActivity: launcher, push and local push. */
@RunWith(RobolectricTestRunner.class)
public class MainStartTest {

    /**
     * Builds what a home-screen launch sends: ACTION_MAIN with CATEGORY_LAUNCHER, aimed explicitly
     * at MainActivity; the push tests add their extras to this same intent.
     */
    private static Intent launcher() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        return intent;
    }

    @Test
    public void launcherStartGoesThroughSplashToMainProcess() {
        Intent start = launcher();
        // This page URL extra must reach MainProcessActivity unchanged after passing through the
        // splash.
        start.putExtra("Extra_WebPageView_Url", "https://shop.example/top");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        Intent toSplash = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), toSplash.getComponent().getClassName());

        // The splash is built from the exact intent MainActivity started, so it sees the extras
        // MainActivity passed on.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, toSplash).setup().get();
        Intent toMain = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainProcessActivity.class.getName(), toMain.getComponent().getClassName());
        assertEquals("https://shop.example/top", toMain.getStringExtra("Extra_WebPageView_Url"));
        // The splash must finish itself once it has handed on to MainProcessActivity.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void pushStartOpensBrowserBeforeUrl() {
        Intent push = launcher();
        // The from extra marks the start as a push; only its presence matters to the route checked
        // here.
        push.putExtra("from", "YOUR_SENDER_ID");
        push.putExtra("open_browser", "https://shop.example/campaign");
        // Both open_browser and open_url are set, and the started view of the campaign URL shows
        // that open_browser takes precedence.
        push.putExtra("open_url", "https://shop.example/other");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, push).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        // Only the prefix is fixed because the app may add to the URL; the URL extra must equal
        // the intent's data exactly.
        assertTrue(next.getData().toString().startsWith("https://shop.example/campaign"));
        assertEquals(next.getData().toString(), next.getStringExtra("Extra_WebPageView_Url"));
    }

    @Test
    public void pushStartWithUrlRestartsTheAppOnThatPage() {
        Intent push = launcher();
        push.putExtra("from", "YOUR_SENDER_ID");
        // With open_url alone, MainActivity starts RestartMainActivity rather than a browser.
        push.putExtra("open_url", "https://shop.example/news");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, push).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RestartMainActivity.class.getName(), next.getComponent().getClassName());
        String url = next.getStringExtra("Extra_WebPageView_Url");
        // The URL may carry additions after the page, so the later check compares against this
        // exact value, not the push's.
        assertTrue(url.startsWith("https://shop.example/news"));

        RestartMainActivity restart = Robolectric.buildActivity(RestartMainActivity.class, next).setup().get();
        Intent toSplash = shadowOf(restart).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), toSplash.getComponent().getClassName());
        // RestartMainActivity must hand the URL it received to the splash unchanged.
        assertEquals(url, toSplash.getStringExtra("Extra_WebPageView_Url"));
    }

    @Test
    public void pushSdkStartHandsItsPageToThePushReceiver() {
        Application app = RuntimeEnvironment.getApplication();
        // the push SDK opens the activity PushControl.startPush names, with its payload under "w"
        Intent push = new Intent(Intent.ACTION_MAIN).setClassName(app, RestartMainActivity.class.getName());
        // The payload is JSON text under w; its open_url must appear in the URL of the start that
        // follows.
        push.putExtra("w", "{\"open_url\":\"https://shop.example/sale\"}");
        RestartMainActivity restart = Robolectric.buildActivity(RestartMainActivity.class, push).setup().get();
        // The activity finishes at once and marks the app as launched by push; the next start
        // happens only once the main looper runs.
        assertTrue(restart.isFinishing());
        assertTrue(PushControl.isLaunchedByPush());

        // Idling runs the queued work; its start is recorded on the application, so it is read
        // from shadowOf(app) rather than from the finished activity.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(RestartMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("Extra_WebPageView_Url").startsWith("https://shop.example/sale"));
    }

    @Test
    public void localPushBroadcastsTheBookAndRestarts() {
        Application app = RuntimeEnvironment.getApplication();
        // The local-push action is sent explicitly to MainActivity with the title id, volume
        // number and shelf id.
        Intent local = new Intent("jp.telbevo.reader.ACTION_LOCAL_PUSH");
        local.setClassName(app, MainActivity.class.getName());
        local.putExtra("extra_Title_Id", "1001");
        local.putExtra("extra_vol_no", "2");
        // The shelf id is an int extra while title and volume are strings; each is read back below
        // with the same type.
        local.putExtra("extra_shelf_Id", 5);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, local).setup().get();

        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent sent = null;
        // The action is the package name followed by StartUpLocalPushStartViewer; if several
        // match, the loop keeps the last one.
        for (Intent b : broadcasts) {
            if ((app.getPackageName() + "StartUpLocalPushStartViewer").equals(b.getAction())) {
                sent = b;
            }
        }
        assertNotNull(sent);
        assertEquals("1001", sent.getStringExtra("extra_Title_Id"));
        assertEquals("2", sent.getStringExtra("extra_vol_no"));
        // Defaulting to -1 makes a missing shelf extra fail instead of matching by chance.
        assertEquals(5, sent.getIntExtra("extra_shelf_Id", -1));

        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The restart of MainActivity must carry extra_start_push_app set to 1 along with the
        // title id.
        assertEquals(1, restart.getIntExtra("extra_start_push_app", 0));
        assertEquals("1001", restart.getStringExtra("extra_Title_Id"));
    }
}
