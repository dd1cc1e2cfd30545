package jp.telbevo.reader.shelf;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.content.ComponentName;

import app.model.DownloadEntry;
import app.preference.AccountManager;
import app.shelf.BookShelfDao;
import app.shelf.RequestState;
import app.shelf.StoreApiClient;
import jp.telbevo.reader.service.download.ContentsDownloaderService;
import jp.telbevo.reader.service.download.IContentsDownloaderService;
import storeserver.StoreServer;
import app.shelf.CommonEnvironment;
import app.shelf.DomainListManager;
import jp.telbevo.reader.main.MainProcessActivity;

/** The shelf's start as MainProcessActivity.openShelfActivity sends it, and rows for its database. */
public final class ShelfTestStart {

    private ShelfTestStart() {
    }

    /** The boot's set-up (MainProcessActivity) before the shelf opens. */
    static BookShelfDao database() {
        Application app = RuntimeEnvironment.getApplication();
        CommonEnvironment.initialize(app);
        BookShelfDao.getInstance().init(app);
        DomainListManager.getInstance().init(app);
        return BookShelfDao.getInstance();
    }

    /** The database synced from the store stand-in (reader@example.com's purchases), its downloader bound. */
    static BookShelfDao storeSynced() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StoreServer.start().reset();
        ContentsDownloaderService service = Robolectric.buildService(ContentsDownloaderService.class).create().get();
        Intent bind = new Intent(IContentsDownloaderService.class.getName()).setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, ContentsDownloaderService.class), service.onBind(bind));
        BookShelfDao dao = database();
        StoreApiClient.getInstance().init(app);
        RequestState session = new RequestState();
        // the account and its key, stored as the boot stores them (the requests carry the key)
        AccountManager.getInstance().load();
        AccountManager.getInstance().setAccount("reader@example.com",
                StoreApiClient.getInstance().login(session, "reader@example.com", "reader-pass-1"));
        AccountManager.getInstance().save();
        StoreApiClient.getInstance().restoreSession("reader@example.com");
        dao.syncContents(session);
        return dao;
    }

    /** The account's purchases in the store stand-in's data (reader@example.com's). */
    static com.google.gson.JsonArray purchases() throws Exception {
        java.lang.reflect.Field data = StoreServer.class.getDeclaredField("data");
        data.setAccessible(true);
        return ((com.google.gson.JsonObject) data.get(StoreServer.start())).getAsJsonArray("accounts")
                .get(0).getAsJsonObject().getAsJsonArray("purchases");
    }

    /** The account buys the volume on another device (the store's data): the purchase added, to be removed after the test. */
    static com.google.gson.JsonObject buyOnAnotherDevice(String titleId, String volNo) throws Exception {
        com.google.gson.JsonObject bought = com.google.gson.JsonParser.parseString("{\"title_id\":\"" + titleId + "\",\"vol_no\":\"" + volNo
                + "\",\"purchase_date\":\"" + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date())
                + "\",\"order_group\":\"4\"}").getAsJsonObject();
        purchases().add(bought);
        return bought;
    }

    /** Waits for the downloader to finish a volume. */
    static void awaitDownloaded(final String contentsId) throws Exception {
        await(() -> BookShelfDao.getInstance().getTitleVolume(contentsId).getDownloadState()
                == DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_COMPLETE);
    }

    /** A bought volume; downloadedSize >= 0 marks it downloaded, with that size. */
    static void volume(String titleId, String volNo, String name, String author, long downloadedSize) {
        ContentValues v = new ContentValues();
        v.put("title_id", titleId);
        v.put("vol_no", volNo);
        v.put("contents_id", "C" + titleId + volNo);
        v.put("title_name", name);
        v.put("title_kana", name);
        v.put("author_name", author);
        v.put("title_vol_name", volNo);
        v.put("disp_order", Integer.parseInt(volNo));
        v.put("purchase_date", "2026-01-0" + volNo + " 03:04:05");
        if (downloadedSize >= 0) {
            v.put("download_status", "STATUS_DOWNLOAD_COMPLETE");
            v.put("downloaded_size", downloadedSize);
            v.put("file_size", String.valueOf(downloadedSize));
            v.put("lastdownload_date", "2026-02-0" + volNo + " 03:04:05");
            v.put("download_start_date", "2026-02-0" + volNo + " 03:00:00");
        }
        BookShelfDao.getInstance().getDatabase().insert("book_title_volume", null, v);
    }

    static BSFragmentActivity start(MainProcessActivity.ShelfPage page, String titleId, String volNo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BSFragmentActivity.class);
        intent.putExtra("primary_page", page);
        intent.putExtra("primary_tutorial", MainProcessActivity.TutorialShelf.NONE);
        intent.putExtra("primary_title_id", titleId);
        intent.putExtra("primary_vol_no", volNo);
        intent.putExtra("order_group", (String) null);
        intent.putExtra("Extra_WebPageView_Url", (String) null);
        intent.putExtra("Extra_WebPageView_Url_CallBack", "");
        intent.putExtra("Extra_Web_Mask_View_Request", 0);
        intent.putExtra("Extra_OneTimeToken_Status", "");
        BSFragmentActivity activity = Robolectric.buildActivity(BSFragmentActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the shelf loads on worker threads). */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** A finger's tap on the screen at the centre of a view that is laid out, shown and shows an image or a word. */
    public static void tap(View view) {
        idle();
        org.junit.Assert.assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0 && showsSomething(view));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
    }

    /** A word, an image, or a leaf's picture (a placeholder thumbnail), or a child that shows one. */
    private static boolean showsSomething(View view) {
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().length() > 0
                || view instanceof android.widget.ImageView && ((android.widget.ImageView) view).getDrawable() != null
                || !(view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) && view.getBackground() != null
                        && !(view.getBackground() instanceof android.graphics.drawable.ColorDrawable)) {
            return view.isShown() && view.getWidth() > 0 && view.getHeight() > 0;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (showsSomething(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** Types into the dialog shown and presses OK. */
    static void enter(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        editText(dialog.getWindow().getDecorView()).setText(text);
        click(DialogInterface.BUTTON_POSITIVE);
    }

    /** Presses a button of the dialog shown. */
    static void click(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The title of the dialog shown. */
    static String shownTitle() {
        idle();
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    /** The row of a list that shows the text (a view's whole text), as laid out on the screen. */
    static View row(ListView list, String text) {
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            java.util.ArrayList<View> found = new java.util.ArrayList<>();
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            for (View view : found) {
                if (text.contentEquals(((android.widget.TextView) view).getText())) {
                    return list.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** A swipe across the pager from right to left (to the next page) or back. */
    static void swipe(View pager, boolean toNext) {
        float from = pager.getWidth() * (toNext ? 0.8f : 0.2f);
        float to = pager.getWidth() * (toNext ? 0.2f : 0.8f);
        float y = pager.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE,
                    from + (to - from) * i / 10, y, 0));
        }
        pager.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 110, android.view.MotionEvent.ACTION_UP, to, y, 0));
        // the page settles in place as a frame's computeScroll would settle it (the host draws no frames)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pager.computeScroll();
        idle();
    }
}
