package jp.co.gartevex.ttt.phoenix;

import android.content.DialogInterface;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.View;
import java.util.ResourceBundle;

import condition.BookCondition;
import condition.FontCondition;
import condition.FullCondition;
import condition.SplitCondition;
import condition.UnavailableCondition;
import app.exception.ContentException;
import display.ImageScale;
import display.ViewBounds;
import interaction.ViewerEvent;
import interaction.ViewerSupport;
import jp.telbevo.reader.R;
import jp.telbevo.reader.commonmenu.viewer.BaseViewerActivity;
import jp.telbevo.reader.commonmenu.viewer.CharSelection;
import jp.telbevo.reader.commonmenu.viewer.CommonMenu;
import jp.telbevo.reader.viewer.BookInfo;
import jp.telbevo.reader.viewer.config.ViewerConfig;
import jp.co.gartevex.ttt.core7.BookCore;
import logging.Logger;
import splash.ProgressCondition;
import state.BookState;

public class PhoenixViewer extends BaseViewerActivity {

    static String bookTitle;
    private static Logger logger = new Logger("PhoenixViewer");
    static PointF touchPoint = new PointF();
    public static boolean displayEnabled = false;
    static boolean initialized = false;
    private static float defaultZoom = 0.0f;
    private static ResourceBundle resources = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");
    private long pageIndex;
    private GestureDetector gestureDetector;
    private boolean firstDisplay = true;
    private float pageOffset = 0.0f;
    private float scale = 1.0f;
    private PageView pageView = null;
    private boolean autoResume = true;
    private boolean isLoaded = false;
    private String bookPath = null;
    private Uri bookUri = null;
    private String bookKey = null;
    private int orientation;

    boolean askUserAnswer;
    boolean answerReceived;
    private boolean isInvalidUri;
    private BookInfo viewerContents;
    private ViewerConfig viewerConfig;
    private PageRequester pageController;
    private ViewerSupport.Callback supportCallback;
    private View commonMenuSubView;
    private final int maxTextureSize;
    private ViewBounds.Size layoutBounds;

    Handler handler;
    private ViewerEvent.Listener eventListener;
    private CharSelection.Listener charSelectListener;
    public DialogInterface.OnCancelListener cancelListener;
    public CommonMenu.Listener commonMenuListener;

    private class AlwaysEnabled implements ProgressCondition {

        @Override
        public boolean isEnable() {
            return true;
        }
    }

    /**
     * Loads the book off the UI thread and reports each step and the final result to the handler
     * as integer codes.
     */
    private class LoadTask extends Thread {
        int phase;
        int result;
        Handler handler;

        LoadTask(Handler l) {
            handler = l;
        }

        /**
         * The progress or result code travels under the key "total"; sendError adds the message
         * text as the message object.
         */
        public void sendTotal(int total) {
            Message sendMsg = handler.obtainMessage();
            Bundle data = new Bundle();
            data.putInt("total", total);
            sendMsg.setData(data);
            handler.sendMessage(sendMsg);
        }

        public void sendError(int total, String message) {
            Message sendMsg = handler.obtainMessage();
            Bundle data = new Bundle();
            data.putInt("total", total);
            sendMsg.setData(data);
            sendMsg.obj = message;
            handler.sendMessage(sendMsg);
        }

        @Override
        public void run() {

            // Phase 1 marks a load in progress; the finally block reports a result only while the
            // phase is still 1.
            setPhase(1);
            sendTotal(0);
            // Code 21 is reported both for an unexpected exception and for any load status other
            // than 0 or 101.
            int errorCode = 21;
            int status = 0;

            try {
                // When resuming from a URI, its string replaces any earlier bookPath and becomes
                // the core's file path.
                if (autoResume && bookUri != null) {
                    bookPath = bookUri.toString();
                    BookCore.filePath = bookPath;
                    BookCore.fileIndex = 0;
                    BookCore.fileName = bookUri.getLastPathSegment();
                }

                if (bookPath != null) {
                    String[] paths = bookPath.split("/");
                    if (autoResume) {
                        // The settings key is built from the last two path segments, so
                        // "x/shelf/vol1" gives "shelf_vol1.kumi_direction". A path with fewer than
                        // two segments throws here, which falls to the generic catch and ends with
                        // code 21.
                        if (BookCore.containsKey(paths[paths.length - 2] + "_" + paths[paths.length - 1] + ".kumi_direction")) {
                            BookCore.setKumiDirection(BookCore.getInt(paths[paths.length - 2] + "_" + paths[paths.length - 1] + ".kumi_direction"));
                        } else if (BookCore.settings != null) {
                            BookCore.putInt(paths[paths.length - 2] + "_" + paths[paths.length - 1] + ".kumi_direction", BookCore.getDefaultKumiDirection());
                            BookCore.setKumiDirection(BookCore.getDefaultKumiDirection());
                        } else {
                            // Without settings the default direction is still stored, but
                            // direction 1 is applied for this session.
                            BookCore.putInt(paths[paths.length - 2] + "_" + paths[paths.length - 1] + ".kumi_direction", BookCore.getDefaultKumiDirection());
                            BookCore.setKumiDirection(1);
                        }

                        if (BookCore.openBook(viewerContents, getApplicationContext(), PhoenixViewer.super.getSampleContents()) == true) {
                            BookCore.setBookInfo(viewerContents);

                            BookCondition bookCondition = BookState.condition;
                            // Exact class comparison means a subclass of any of these conditions
                            // matches no branch and gets no screen-mode setup.
                            if (bookCondition.getClass() == UnavailableCondition.class) {
                                // nothing to prepare for this condition
                            } else if (bookCondition.getClass() == FontCondition.class) {
                                if (!BookCore.isPrepared()) {
                                    sendTotal(4);
                                    // A negative result means the download failed, and only then
                                    // is the user asked through dialog 5.
                                    if (BookCore.downloadFont(getString(R.string.vj_font_downloadurl)) < 0) {
                                        if (bookCondition.canAsk()) {

                                            // The flag is cleared before the dialog code is sent,
                                            // so an answer left over from an earlier dialog cannot
                                            // end this wait. Another thread must set it to true,
                                            // or this loop polls every 500 ms forever.
                                            answerReceived = false;
                                            sendTotal(5);
                                            // wait until the user has answered the dialog
                                            do {
                                                Thread.yield();
                                                sleep(500);
                                            } while (answerReceived == false);
                                            // It is reset after the wait so the next dialog in
                                            // this run starts from a cleared flag.
                                            answerReceived = false;

                                            if (BookState.condition.isDeclined()) {
                                                status = -1;
                                            }
                                        }
                                    }
                                }
                                // Full-screen mode is switched off only when the user did not
                                // decline.
                                if (status != -1) {
                                    BookCore.setFullScreenMode(false);
                                }
                            } else if (bookCondition.getClass() == SplitCondition.class) {
                                if (!BookCore.isPrepared()) {

                                    answerReceived = false;
                                    sendTotal(3);
                                    do {
                                        Thread.yield();
                                        sleep(500);
                                    } while (answerReceived == false);
                                    answerReceived = false;

                                    // The user's choice from dialog 3 is read only after the wait
                                    // ends, and only a positive answer starts the font download.
                                    if (askUserAnswer) {
                                        sendTotal(4);
                                        if (BookCore.downloadFont(getString(R.string.vj_font_downloadurl)) < 0) {
                                            if (BookState.condition.canAsk()) {
                                                answerReceived = false;
                                                sendTotal(5);
                                                do {
                                                    Thread.yield();
                                                    sleep(500);
                                                } while (answerReceived == false);
                                                answerReceived = false;

                                                if (BookState.condition.isDeclined()) {
                                                    status = -1;
                                                }
                                            }
                                        }
                                    }
                                }
                                if (status != -1) {
                                    BookCore.setFullScreenMode(false);
                                }
                            } else if (bookCondition.getClass() == FullCondition.class) {
                                BookCore.setFullScreenMode(true);
                            }

                            if (status != -1) {
                                if (!BookCore.isCanceled()) {
                                    BookCore.beginLoad();
                                    sendTotal(2);
                                    BookCore.reset();
                                    ImageScale.setMode(BookCore.isFixedLayout() ? ImageScale.Mode.ORIGINAL : ImageScale.fromValue(BookCore.displaySettings.getScaleValue()));
                                    ViewBounds.Size bound = ViewBounds.measure(PhoenixViewer.this, R.id.vj_layout_main_root);
                                    BookCore.setViewSize(bound.getWidth(), bound.getHeight(), BookCore.isFixedLayout() && !viewerConfig.isSinglePage());
                                    BookCore.prepare();
                                    status = BookCore.load();
                                    int lastPage = BookCore.getPage(paths[paths.length - 2] + "_" + paths[paths.length - 1] + ".last_access_page");
                                    BookCore.lastAccessPage = lastPage;
                                    if (BookCore.isFixedLayout()) {
                                        if (BookCore.getSpreadMode() == 2) {
                                            // In spread mode 2 the current page is turned into a
                                            // spread number first; current page 5 gives (5 - 1) /
                                            // 2 = 2.
                                            lastPage = BookCore.toPageIndex((BookCore.getCurrentPage() - 1) / 2);
                                        } else {
                                            lastPage = BookCore.toPageIndex(BookCore.getCurrentPage());
                                        }
                                    }
                                    // A negative stored page, as for a book with no saved
                                    // position, starts reading at index 0.
                                    pageIndex = lastPage < 0 ? 0 : lastPage;
                                }
                            } else {

                                // After a decline the user gets dialog 6, and the thread waits for
                                // it to be acknowledged before saving the book info.
                                if (BookState.condition.isDeclined()) {
                                    answerReceived = false;
                                    sendTotal(6);
                                    do {
                                        Thread.yield();
                                        sleep(500);
                                    } while (answerReceived == false);
                                    answerReceived = false;
                                }
                            }

                            BookCore.saveBookInfo(viewerContents);
                        }
                    } else {
                        BookCore.reset();
                        ViewBounds.Size bound = ViewBounds.measure(PhoenixViewer.this, R.id.vj_layout_main_root);
                        BookCore.setViewSize(bound.getWidth(), bound.getHeight(), BookCore.isFixedLayout() && !viewerConfig.isSinglePage());
                        BookCore.prepare();
                        status = BookCore.load();
                        // pageIndex is a long. Only a value beyond int range is converted with
                        // toPage, and smaller values are kept as they are.
                        if (pageIndex > Integer.MAX_VALUE) {
                            int page = BookCore.toPage(pageIndex);
                            if (BookCore.isFixedLayout()) {
                                if (BookCore.getSpreadMode() == 2) {
                                    page = BookCore.toPageIndex((BookCore.getCurrentPage() - 1) / 2);
                                } else {
                                    page = BookCore.toPageIndex(BookCore.getCurrentPage());
                                }
                            }
                            pageIndex = page < 0 ? 0 : page;
                        }
                    }
                }
            } catch (ContentException ex) {
                // The status is left unchanged here, so the finally block still sends its own
                // result after this error message.
                sendError(7, ex.getMessage());
            } catch (java.lang.NumberFormatException ex) {
                sendError(8, ex.getMessage());
            } catch (java.lang.Exception ex) {
                logger.error("Exception(" + ex.getMessage() + ")");
                status = errorCode;
            } finally {
                // On a closed book the load is still finished, but no result code is sent.
                if (!BookCore.isClosed()) {
                    if (phase == 1) {
                        // Status 0 maps to 20 and 101 stays 101. Cancellation overrides either and
                        // gives 101.
                        result = status == 0 ? 20 : errorCode;
                        if (status == 101) {
                            result = 101;
                        }
                        if (BookCore.isCanceled()) {
                            result = 101;
                        }
                        BookCore.finishLoad();
                        sendTotal(result);
                        setPhase(0);
                    }
                } else {
                    BookCore.finishLoad();
                    setPhase(0);
                }
            }
            // Cleared last, so any send after this point would fail on the null handler.
            handler = null;
        }

        public void setPhase(int ph) {
            phase = ph;
        }

    }

}
