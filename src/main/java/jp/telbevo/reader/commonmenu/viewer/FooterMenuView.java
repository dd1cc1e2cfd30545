/*
 * Builds and drives the viewer's footer bar, which is inflated from one of two layouts chosen by
 * device type. The bar holds a row of buttons, a page seek bar with section marks and a page-count
 * label, and, when the title has more volumes to show, a horizontal strip of volume thumbnails.
 * Callers wire each button through a set...Listeners method, which also turns on that button's
 * slot in buttonEnabledStates; the icon-update methods check that slot. layoutButtons stores the
 * width and height that setPageText and updateMarks reuse, and it builds iconViews, so it has to
 * run before those calls lay the seek bar out properly. The first setVisibility(VISIBLE) loads the
 * volume list and attaches the thumbnail adapter, and the download methods share the activity's
 * mDownloads list under its lock to bind progress bars and push progress to them.
 */
package jp.telbevo.reader.commonmenu.viewer;

import app.shelf.AccessControlManager;
import app.shelf.BookShelfDao;
import app.shelf.DownloadErrorInfo;
import app.shelf.ErrorCodeResolver;
import jp.telbevo.reader.shelf.ShelfIndexNotifier;
import app.shelf.TimeLimitChecker;

import app.exception.DatabaseException;
import app.exception.ShelfException;

import app.analytics.AnalyticsTracker;

import app.model.BookEntry;
import app.model.DownloadEntry;
import app.model.IndexHolder;
import app.model.ItemDetails;
import app.model.SyncRecord;

import app.dialog.ErrorDialog;
import app.dialog.HtmlMessageDialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.util.DeviceUtil;
import app.util.LogUtil2;
import app.util.ViewerDataUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.telbevo.reader.common.enumeration.ContentFormat;
import jp.telbevo.reader.control.helper.LocalFileManager;
import jp.telbevo.reader.service.common.FailureReason;
import jp.telbevo.reader.shelf.ShelfBookItem;
import jp.telbevo.reader.shelf.ShelfItem;
import jp.telbevo.reader.shelf.ShelfItemStore;
import jp.telbevo.reader.shelf.ShelfSortSettings;
import jp.telbevo.reader.shelf.ShelfUtil;
import jp.telbevo.reader.shelf.ShelfVolumeLists;
import jp.telbevo.reader.util.web.WebViewUtil;
import jp.telbevo.reader.viewer.ViewerContents;
import jp.telbevo.reader.viewer.config.ViewerSettings;

/**
 * Starts invisible; the real setup (volume list, thumbnail strip) is deferred to the first time
 * setVisibility is called with VISIBLE.
 */
public class FooterMenuView extends CommonMenuBase {
    private static final String TAG = "FooterMenuView";
    private LinearLayout footerView = null;
    private LinearLayout seekBarLayout = null;
    private FrameLayout thumbnailFrame = null;
    private SeekBar pageSeekBar = null;
    /**
     * ImageViews looked up from the activity in iconIds order by layoutButtons; it stays null
     * until then, and updateButtonIcon and updateHighlightIcon return early while it is null.
     */
    private ArrayList iconViews = null;
    private LinearLayout homeButtonLayout = null;
    private LinearLayout bookmarkButtonLayout = null;
    private LinearLayout noteButtonLayout = null;
    private LinearLayout settingsButtonLayout = null;
    private LinearLayout menuButtonLayout = null;
    private LinearLayout previousButtonLayout = null;
    private LinearLayout rotateButtonLayout = null;
    private LinearLayout listButtonLayout = null;
    private LinearLayout extraButtonLayout = null;
    private LinearLayout optionalButtonLayout = null;
    private LinearLayout shelfButtonLayout = null;

    private ViewerContents viewerContents = null;

    private final int modeNone = 0;
    private final int modeFirst = 1;
    private final int modeSecond = 2;
    private final int modeThird = 3;
    private final int modeFourth = 4;

    /**
     * One ImageView per pageMarkIds entry, indexed by section position in sectionList, so only as
     * many sections as pageMarkIds has entries (20) can get a mark; a higher index throws inside
     * updateSeekBarMarks, whose catch then ends the loop.
     */
    private ArrayList pageMarkViews = null;
    /**
     * CommonMenuActions entries adopted by updateMarks; each supplies the SyncRecord rating (a
     * 0–100 position) and the click listener used for its seek-bar mark.
     */
    private ArrayList sectionList = null;
    /**
     * One Boolean per iconIds slot, all false after construction; the set...Listeners methods
     * switch their slot to true (0 home, 1 bookmark, 2 menu, 3 previous, 4 rotate, 5 list, 6 note,
     * 7 settings, 10 shelf), and icon updates skip slots that are false.
     */
    private ArrayList buttonEnabledStates = null;
    /**
     * Stays -1 until layoutButtons runs. setPageText and updateMarks lay the seek bar out again
     * with this value.
     */
    private int footerHeight = -1;
    private TextView pageTextView = null;
    /**
     * Width given to the last layoutButtons call; -1 before then, and setPageText and updateMarks
     * pass it to layoutSeekBar unchanged.
     */
    private int viewWidth = -1;
    private ViewerSettings.Direction direction = ViewerSettings.Direction.HORIZON;
    /**
     * Set to true by hasListChanged when the section ratings differ; layoutSeekBar reads it to
     * show or hide thumbnailFrame once and then clears it, so visibility is only toggled right
     * after a change.
     */
    private boolean seekBarDirty = false;
    /**
     * totalPages, pageColumns and pageNumberDigits are written together by setPageInfo;
     * getStringCount sizes the page label from the column count and digit count.
     */
    private int totalPages = -1;
    private int pageColumns = 1;
    private int pageNumberDigits = 0;
    private HorizontalThumbnailView thumbnailView = null;
    protected ViewerShelfAdapter thumbnailAdapter = null;
    /**
     * Read from displayHelper.isSortEnabled in loadBookList and passed both to the volume loader
     * and to isGroupable in shouldShowThumbnails.
     */
    boolean isSpreadMode = false;
    /**
     * Sort mode handed to the volume loader; loadBookList makes its first pass with 1 and may
     * replace it with the shelf sort index for the second pass.
     */
    private int viewMode = 0;
    /**
     * Shelf id of the open content; sendShelfEvent publishes it, and handleBookTap passes it when
     * switching the viewer to another volume.
     */
    protected int contentId;
    /**
     * Holds viewerContents.getTitleId(); loadBookList uses it as the title key for the volume
     * lists, and onBookItemClicked uses it to build the store URL.
     */
    protected String siteUrl;
    protected ShelfSortSettings displayHelper = null;
    protected int footerLayoutId = 0;
    /**
     * ShelfBookItem list that backs thumbnailAdapter; a position in it is the same as an adapter
     * position, which is how getBookAt and isThumbnailVisible map between the two.
     */
    protected ArrayList thumbnailItems = new ArrayList<>();
    /**
     * DownloadEntry objects for the volumes the loader returns; refreshBookModel copies the latest
     * database values into the matching entry under this list's lock.
     */
    protected ArrayList bookList = new ArrayList<>();
    /**
     * Keeps the ItemDetails entries that loadBookList takes from purchaseList; getBookById finds a
     * thumbnail's book here when the item is not looked up in bookList.
     */
    protected ShelfItemStore thumbnailHelper = new ShelfItemStore();

    /**
     * View ids of the footer icons; each index is shared with normalIcons, highlightIcons and
     * buttonEnabledStates, so the four arrays/lists must keep the same length and order.
     */
    private static final int[] iconIds = new int[] {
            2131296762,
            2131296449,
            2131296773,
            2131297254,
            2131297131,
            2131297170,
            2131296545,
            2131296726,
            2131297174,
            2131297157,
            2131297086
    };

    private static final int[] pageMarkIds = new int[] {
            2131296450,
            2131296461,
            2131296463,
            2131296464,
            2131296465,
            2131296466,
            2131296467,
            2131296468,
            2131296469,
            2131296451,
            2131296452,
            2131296453,
            2131296454,
            2131296455,
            2131296456,
            2131296457,
            2131296458,
            2131296459,
            2131296460,
            2131296462
    };

    // 通常アイコン
    private static final int[] normalIcons = new int[] {
            2131231184,
            2131231166,
            2131231165,
            2131231181,
            2131231172,
            2131231178,
            2131231175,
            2131231160,
            2131231157,
            2131231157,
            2131231116
    };

    // 選択アイコン
    private static final int[] highlightIcons = new int[] {
            2131231185,
            2131231167,
            2131231164,
            2131231182,
            2131231173,
            2131231179,
            2131231176,
            2131231161,
            2131231158,
            2131231158,
            2131231115
    };

    /**
     * Latch for the one-time setup in setVisibility; removeBook with a sort change clears it so
     * the next show reloads the lists.
     */
    private boolean initialized = false;
    /**
     * Once set by disableShelfButton it is never cleared in this class, and updateShelfIcon then
     * always shows the disabled shelf icon.
     */
    private boolean shelfButtonDisabled = false;
    /**
     * Position in thumbnailItems of the volume being read, computed in loadBookList; the strip
     * scrolls to it when no saved coordinate exists.
     */
    public int initialShelfIndex = 0;
    /**
     * Keeps showDownloadError to one dialog at a time; cleared by the dialog's button or right
     * after an auth error is handed to the resolver.
     */
    private boolean dialogShowing = false;
    /**
     * Saved strip scroll coordinate; -1 means none, in which case the strip opens at
     * initialShelfIndex and getViewerShelfPosition may return -1.
     */
    private int viewerShelfX = -1;
    /**
     * Zero means the strip is not in use for position lookups; getViewerShelfPosition reads the
     * live coordinate only when this is non-zero.
     */
    private int viewerShelfMode = 0;
    /**
     * One-shot request consumed by setVisibility: on the next show with a thumbnail strip present
     * it sets viewerShelfMode to 2 and resets itself.
     */
    private boolean shelfPriority = false;

    /**
     * Looks up every button and seek-bar view from the inflated layout, hides all marks, the
     * thumbnail frame and the seek-bar row, and starts with every button slot marked disabled.
     */
    public FooterMenuView(Activity activity, ViewerContents viewerContents) {
        super(activity);

        LogUtil2.logTagged(TAG, "##### [debug]FooterMenuView create.");

        this.viewerContents = viewerContents;

        // Must be known before the findViewById calls below, since the two layouts differ;
        // getFooterResourceId falls back to the non-tablet layout while the activity field is
        // still null.
        footerLayoutId = getFooterResourceId();
        footerView = (LinearLayout) activity.getLayoutInflater().inflate(footerLayoutId, null);
        homeButtonLayout = (LinearLayout) footerView.findViewById(2131296761);
        bookmarkButtonLayout = (LinearLayout) footerView.findViewById(2131296448);
        noteButtonLayout = (LinearLayout) footerView.findViewById(2131296544);
        settingsButtonLayout = (LinearLayout) footerView.findViewById(2131296725);
        menuButtonLayout = (LinearLayout) footerView.findViewById(2131296772);
        previousButtonLayout = (LinearLayout) footerView.findViewById(2131297253);
        rotateButtonLayout = (LinearLayout) footerView.findViewById(2131297130);
        listButtonLayout = (LinearLayout) footerView.findViewById(2131297169);
        shelfButtonLayout = (LinearLayout) footerView.findViewById(2131297085);
        extraButtonLayout = (LinearLayout) footerView.findViewById(2131297173);
        // The optional button exists only in the non-tablet layout; with the tablet layout the
        // field stays null, which is why setEnabled and release check it.
        if (2131492968 == footerLayoutId) {
            optionalButtonLayout = (LinearLayout) footerView.findViewById(2131297156);
        }

        this.activity = activity;
        this.displayHelper = new ShelfSortSettings();

        thumbnailFrame = (FrameLayout) footerView.findViewById(2131296470);
        pageMarkViews = new ArrayList<>();
        for (int markCounter = 0; markCounter < pageMarkIds.length; markCounter++) {
            pageMarkViews.add(markCounter, (ImageView) footerView.findViewById(pageMarkIds[markCounter]));
            ((ImageView) pageMarkViews.get(markCounter)).setVisibility(View.GONE);
        }
        thumbnailFrame.setVisibility(View.INVISIBLE);

        seekBarLayout = (LinearLayout) footerView.findViewById(2131297026);
        pageTextView = (TextView) footerView.findViewById(2131297029);
        pageSeekBar = (SeekBar) footerView.findViewById(2131297028);
        seekBarLayout.setVisibility(View.GONE);

        setRotateStatusEnable(true);

        buttonEnabledStates = new ArrayList<>();
        for (int stateIndex = 0; stateIndex < iconIds.length; stateIndex++) {
            buttonEnabledStates.add(stateIndex, Boolean.valueOf(false));
        }

        this.addView(footerView);
        // Goes through the overridden setVisibility, but only VISIBLE triggers the one-time setup,
        // so nothing is loaded yet.
        this.setVisibility(View.INVISIBLE);
    }

    /**
     * Splits parentWidth between the page label (width from getStringCount) and the seek bar,
     * which gets the rest minus a fixed dimension; for example 1080 px with a 214 px label and a
     * 40 px dimension leaves 826 px for the bar. It then shows or hides the mark frame and places
     * the marks.
     */
    private void layoutSeekBar(int parentWidth, int parentHeight) {

        // Both views are nulled by release, so a late layout call after release does nothing.
        if (pageSeekBar == null || seekBarLayout == null) {
            return;
        }

        int stringWidth = getStringCount();

        int countWidth = stringWidth;

        // Uses parentWidth as given, so a call made before layoutButtons has stored a width starts
        // from -1 and gives a negative bar width.
        int seekBarWidth = parentWidth - countWidth - (int) getResources().getDimension(2131166175);

        LinearLayout.LayoutParams seekBarParams = new LinearLayout.LayoutParams(seekBarWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        pageSeekBar.setLayoutParams(seekBarParams);
        float pad = pageSeekBar.getThumbOffset();
        // The thumb offset as side padding lines the track ends up with the thumb centre; the top
        // padding (mark image height plus one) leaves room for the marks drawn above the track,
        // and the label gets the same top padding so the two stay aligned.
        pageSeekBar.setPadding((int) pad, ContextCompat.getDrawable(this.activity, 2131231197).getIntrinsicHeight() + 1, (int) pad, 0);

        LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(countWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        countParams.gravity = Gravity.CENTER;
        pageTextView.setLayoutParams(countParams);
        pageTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        pageTextView.setPadding(0, ContextCompat.getDrawable(this.activity, 2131231197).getIntrinsicHeight() + 1, 0, 0);

        // A non-empty sectionList shows the frame (only when dirty) and always re-places the marks
        // for the new width; an empty or null list hides the frame, again only when dirty.
        if (null != sectionList) {
            if (sectionList.size() != 0) {
                if (true == seekBarDirty) {
                    thumbnailFrame.setVisibility(View.VISIBLE);
                    seekBarDirty = false;
                }
                updateSeekBarMarks(seekBarWidth);
            } else {
                if (true == seekBarDirty) {
                    thumbnailFrame.setVisibility(View.GONE);
                    seekBarDirty = false;
                }
            }
        } else {
            if (true == seekBarDirty) {
                thumbnailFrame.setVisibility(View.GONE);
                seekBarDirty = false;
            }
        }
    }

    /**
     * For each section it hides the mark, turns the rating into a fraction of the track, mirrors
     * it for vertical text, converts it to a pixel x centred on the mark, and hands it to
     * placeMark; any exception silently ends the loop and leaves the remaining marks hidden.
     */
    private void updateSeekBarMarks(int seekBarWidth) {

        // Same pattern getStringCount uses; a match on the current label text selects the first
        // formula below.
        Pattern pattern = Pattern.compile(activity.getResources().getString(2131886792));

        try {
            // The -1 left padding set first marks this slot as unplaced, so it cannot equal any
            // computed position in the duplicate check of placeMark for later sections.
            for (int sectionCounter = 0; sectionCounter < sectionList.size(); sectionCounter++) {

                // マーク非表示
                ((ImageView) pageMarkViews.get(sectionCounter)).setPadding(-1, 0, 0, 0);
                ((ImageView) pageMarkViews.get(sectionCounter)).setVisibility(View.GONE);

                // マークの幅を取得
                double markWidth;
                // Only the intrinsic width is used, to centre the mark on its position.
                Drawable drawable = ContextCompat.getDrawable(this.activity, 2131231197);
                markWidth = drawable.getIntrinsicWidth();

                // マークのテキストにより相対位置の計算方式を変える
                double percent;
                Matcher m = pattern.matcher(pageTextView.getText().toString());
                boolean result = m.find();
                // Both branches come to rating/100, the second only up to floating-point rounding;
                // a rating of 25 gives 0.25 either way.
                if (result) {
                    percent = ((CommonMenuActions) sectionList.get(sectionCounter)).getSyncRecord().getRating() / 100d;
                } else {
                    percent = (totalPages + 1) * (((CommonMenuActions) sectionList.get(sectionCounter)).getSyncRecord().getRating() / 100d) / (totalPages + 1) * 100d / 100d;
                }
                // 縦書ときSeekBarのProgress基準は左ではなく、右となる
                if (direction == ViewerSettings.Direction.VERTICAL) {
                    // In vertical mode the progress runs from the right, so the fraction is
                    // mirrored: 0.25 becomes 0.75.
                    percent = 1.00d - percent;
                }
                // マークの設置位置
                double pos = ((seekBarWidth - pageSeekBar.getPaddingLeft() - pageSeekBar.getPaddingRight()) * percent) - (markWidth / 2) + pageSeekBar.getPaddingLeft();
                // マーク位置の微調整
                if (pos < 1) {
                    pos = pageSeekBar.getPaddingLeft() + (markWidth / 2);
                }
                // The seek-bar row's own left padding is added because the marks sit in a frame
                // measured from the row's edge, not from the bar.
                placeMark(sectionCounter, pos + seekBarLayout.getPaddingLeft());// Clickリスナを登録
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the mark at index number unless an earlier mark already sits at exactly this position.
     * The check compares the double pos with an earlier mark's int padding, so it only matches
     * when pos is a whole number equal to it: 201.0 against an earlier 201 hides the new mark,
     * while 201.5 against 201 shows both.
     */
    private void placeMark(int number, double pos) {
        boolean placeNow = true;
        for (int markCounter = 0; markCounter < number; markCounter++) {
            if (pos == ((ImageView) pageMarkViews.get(markCounter)).getPaddingLeft()) {
                placeNow = false;
                break;
            }
        }

        // ページマークの表示
        if (placeNow == true) {
            ((ImageView) pageMarkViews.get(number)).setPadding((int) pos, 5, 0, 0); // 微調整(5px)
            ((ImageView) pageMarkViews.get(number)).setVisibility(View.VISIBLE);
            ((ImageView) pageMarkViews.get(number)).setOnClickListener(((CommonMenuActions) sectionList.get(number)).getClickListener());
        } else {
            ((ImageView) pageMarkViews.get(number)).setVisibility(View.GONE);
        }
    }

    /**
     * Tablet devices get one layout and everything else, including a null activity, gets the
     * other.
     */
    private int getFooterResourceId() {
        if (activity == null) {
            return 2131492968;
        }
        if (DeviceUtil.isTablet(activity)) {
            return 2131492969;
        }
        return 2131492968;
    }

    private int getStringCount() {
        String targetPagePattern = activity.getResources().getString(2131886792);
        // Returns a pixel width: 4 × text size when the label matches the pattern, else text size
        // × (3 × digits + 2) for two columns or (2 × digits + 1) for one, plus 4. With 30 px text
        // and 3 digits, one column gives 30 × 7 + 4 = 214 and two columns give 30 × 11 + 4 = 334;
        // before setPageInfo, digits is 0 and the label gets 1 × text size + 4.
        float textSize = pageTextView.getTextSize();
        // 目次ページ表示なら4文字分、それ以外はページ番号の桁数から幅を決める
        return (int) (Pattern.compile(targetPagePattern).matcher(pageTextView.getText().toString()).find() ? textSize * 4.0F
                : textSize * (pageColumns == 2 ? pageNumberDigits * 3 + 2 : pageNumberDigits * 2 + 1)) + 4;
    }

    /**
     * Resolves the tapped adapter position to its volume, reports the volume's status to the
     * activity's download instance, then routes by status: normal or resumable and downloading
     * each go to sendViewerShelfToShelf with their own code, and a completed download opens in the
     * viewer.
     */
    private void handleBookTap(int positionIndex) {
        BookEntry listEntry = this.getBookAt(positionIndex);
        if (listEntry == null) {
            return;
        }
        DownloadEntry.DownloadStatus status = listEntry.getDownloadState();
        // Routing needs the ViewerBaseActivity members, so with any other activity the tap is
        // ignored.
        if (!(activity instanceof ViewerBaseActivity)) {
            return;
        }

        ViewerBaseActivity baseActivity = (ViewerBaseActivity) activity;
        baseActivity.mDownloadInstance.updateDownloadStatus(status, listEntry.getBookId());

        switch (status) {
            case STATUS_NORMAL:
            case STATUS_DOWNLOAD_RESUME:
                baseActivity.sendViewerShelfToShelf(
                        listEntry.getBookId(), listEntry.getTitleId(), listEntry.getVolumeId(), 1);
                break;

            case STATUS_DOWNLOADING:
                baseActivity.sendViewerShelfToShelf(
                        listEntry.getBookId(), listEntry.getTitleId(), listEntry.getVolumeId(), 2);
                break;

            case STATUS_DOWNLOAD_COMPLETE:
                // A completed volume is opened only when the activity holds no download info for
                // it.
                if (!baseActivity.isExistDownloadInfo(listEntry.getBookId())) {
                    baseActivity.sendViewerToViewer(
                            listEntry.getTitleId(), listEntry.getVolumeId(), contentId);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Linear search of bookList by book id; a null id returns null at once.
     */
    private DownloadEntry findBookInList(String targetBookId) {
        DownloadEntry listBook = null;

        if (null == targetBookId) {
            return null;
        }

        for (Iterator iter = bookList.iterator(); iter.hasNext();) {
            listBook = (DownloadEntry) iter.next();
            if (listBook != null) {
                if (targetBookId.equals(listBook.getBookId())) {
                    break;
                }
            }
            // Reset after each non-matching entry, so when the loop ends without a break the
            // result is null and the miss is logged.
            listBook = null;
        }
        if (null == listBook) {
            LogUtil2.logTagged(TAG, "getBookTitleModelOfPurchase model is null.");
        }
        return listBook;
    }

    /**
     * Returns the position of the first item whose identifier is not "lead", or -1 for an empty
     * list or one made only of "lead" items.
     */
    private int indexOfFirstNonLead(ArrayList items) {
        for (int leadIndex = 0; leadIndex < items.size(); leadIndex++) {
            if (!((ItemDetails) items.get(leadIndex)).getIdentifier().equals("lead")) {
                return leadIndex;
            }
        }
        return -1;
    }

    /**
     * Decides whether the section marks must be redrawn, comparing new SyncRecords with the
     * current CommonMenuActions by rating, and sets seekBarDirty whenever it returns true. A null
     * current list with a non-null new one counts as changed; a null new list never does. The
     * second parameter is not read.
     */
    private boolean hasListChanged(ArrayList newSyncRecordItemList, ArrayList markList) {
        if (sectionList != null && newSyncRecordItemList != null) {
            // A different count is a change without comparing ratings.
            if (sectionList.size() != newSyncRecordItemList.size()) {
                seekBarDirty = true;
                return true;
            }

            // Counts new ratings that match none of the current ratings: old [10, 50] against new
            // [10, 60] has 60 differing from both, so the count is 1 and the list has changed.
            // Only membership is checked, so old [10, 50] against new [10, 10] counts as
            // unchanged.
            int differenceCount = 0;
            for (int syncRecordCounter = 0; syncRecordCounter < newSyncRecordItemList.size(); syncRecordCounter++) {
                int identityCounter = 0;

                for (int markCounter = 0; markCounter < newSyncRecordItemList.size(); markCounter++) {
                    if (((SyncRecord) newSyncRecordItemList.get(syncRecordCounter)).getRating() != ((CommonMenuActions) sectionList.get(markCounter)).getSyncRecord().getRating()) {
                        identityCounter++;
                    }
                }

                if (identityCounter == newSyncRecordItemList.size()) {
                    differenceCount++;
                }
            }

            if (differenceCount != 0) {
                seekBarDirty = true;
                return true;
            }
        } else {
            if (sectionList == null && newSyncRecordItemList != null) {
                seekBarDirty = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Shows exactly one of the two menu frames.
     */
    private void setMenuView(boolean showFirstMenu) {
        FrameLayout viewFirst = (FrameLayout) footerView.findViewById(2131296501);
        FrameLayout viewSecond = (FrameLayout) footerView.findViewById(2131297155);
        viewFirst.setVisibility(showFirstMenu ? View.VISIBLE : View.GONE);
        viewSecond.setVisibility(showFirstMenu ? View.GONE : View.VISIBLE);
    }

    /**
     * In modeSecond with a thumbnail strip present, the header and the strip are shown and the
     * footer frame is hidden; otherwise the footer frame shows and the header stays hidden. The
     * two-frame toggle exists only in the non-tablet layout.
     */
    private void setMenuVisible(int menuMode) {
        boolean noThumbnail = thumbnailView == null;
        boolean lessFlag = (menuMode == modeSecond);

        FrameLayout lin_footer_layout = (FrameLayout) footerView.findViewById(2131297031);
        lin_footer_layout.setVisibility(lessFlag && !noThumbnail ? View.GONE : View.VISIBLE);

        LinearLayout lin_header_layout = (LinearLayout) footerView.findViewById(2131296278);
        lin_header_layout.setVisibility(lessFlag && !noThumbnail ? View.VISIBLE : View.GONE);

        if (noThumbnail == false) {
            thumbnailView.setVisibility(lessFlag == true ? View.VISIBLE : View.GONE);
        }

        if (2131492968 == footerLayoutId) {
            setMenuView(!lessFlag);
        }
    }

    /**
     * Height is converted from dp to pixels while the width is already in pixels; leftMargin =
     * width × slot places the buttons side by side inside a FrameLayout, e.g. slot 3 with a 216 px
     * width starts at 648 px.
     */
    private FrameLayout.LayoutParams createButtonLayoutParams(int buttonWidth, int buttonHeight, int leftPadding) {
        int paramHeight = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                buttonHeight,
                getContext().getResources().getDisplayMetrics());
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(
                buttonWidth,
                paramHeight);
        buttonParams.gravity = Gravity.CENTER_VERTICAL;
        buttonParams.leftMargin = buttonWidth * leftPadding;
        return buttonParams;
    }

    /**
     * Attaching the listeners also enables the view and opens slot 1 of buttonEnabledStates, which
     * lets updateButtonIcon change this icon; the other set...Listeners methods do the same for
     * their own slots.
     */
    public void setBookmarkListeners(View.OnClickListener clickEvent, View.OnTouchListener touchEvent) {
        bookmarkButtonLayout.setOnClickListener(clickEvent);
        bookmarkButtonLayout.setOnTouchListener(touchEvent);
        bookmarkButtonLayout.setEnabled(true);
        buttonEnabledStates.set(1, Boolean.valueOf(true));
    }

    public void setNotesEvent(View.OnClickListener clickEvent, View.OnTouchListener touchEvent) {
        noteButtonLayout.setOnClickListener(clickEvent);
        noteButtonLayout.setOnTouchListener(touchEvent);
        noteButtonLayout.setEnabled(true);
        buttonEnabledStates.set(6, Boolean.valueOf(true));
    }

    /**
     * Closing slot 6 also stops updateButtonIcon from changing the note icon, which keeps whatever
     * image it has.
     */
    public void disableNoteButton() {
        noteButtonLayout.setEnabled(false);
        buttonEnabledStates.set(6, Boolean.valueOf(false));
    }

    /**
     * Swaps the icon at iconIndex between its normal and highlighted image. Slots 2 and 10 are
     * never changed here (the shelf icon is set by updateShelfIcon), and a slot whose button has
     * not been enabled keeps its current image.
     */
    public void updateButtonIcon(boolean value, int iconIndex) {
        if (iconViews == null) {
            return;
        }
        if (iconIndex == 2 || iconIndex == 10) {
            return;
        }

        if (!((Boolean) buttonEnabledStates.get(iconIndex))) {
            return;
        }

        if (value) {
            // 選択状態にする
            ((ImageView) iconViews.get(iconIndex)).setImageResource(highlightIcons[iconIndex]);
        } else {
            // 非選択状態にする
            ((ImageView) iconViews.get(iconIndex)).setImageResource(normalIcons[iconIndex]);
        }
    }

    public void setSettingsListeners(View.OnClickListener clickEvent, View.OnTouchListener touchEvent) {
        settingsButtonLayout.setOnClickListener(clickEvent);
        settingsButtonLayout.setOnTouchListener(touchEvent);
        settingsButtonLayout.setEnabled(true);
        buttonEnabledStates.set(7, Boolean.valueOf(true));
    }

    public void setHomeListeners(View.OnClickListener clickEvent, View.OnTouchListener touchEvent) {
        homeButtonLayout.setOnClickListener(clickEvent);
        homeButtonLayout.setOnTouchListener(touchEvent);
        homeButtonLayout.setEnabled(true);
        buttonEnabledStates.set(0, Boolean.valueOf(true));
    }

    /**
     * Unlike updateButtonIcon, it uses one fixed pair of images whatever the index, and still
     * skips slots whose button is not enabled.
     */
    public void updateHighlightIcon(boolean value, int iconIndex, boolean actionApplied) {
        if (iconViews == null) {
            return;
        }

        if (!((Boolean) buttonEnabledStates.get(iconIndex))) {
            return;
        }

        if (value) {
            ((ImageView) iconViews.get(iconIndex)).setImageResource(2131231164);
        } else {
            ((ImageView) iconViews.get(iconIndex)).setImageResource(2131231163);
        }
    }

    public void setMenuListeners(View.OnClickListener clickEvent, View.OnTouchListener touchEvent) {
        menuButtonLayout.setOnClickListener(clickEvent);
        menuButtonLayout.setOnTouchListener(touchEvent);
        menuButtonLayout.setEnabled(true);
        buttonEnabledStates.set(2, Boolean.valueOf(true));
    }

    /**
     * Divides buttonWidth into five equal slots for home, bookmark, note, menu and shelf (1080 px
     * gives 216 px each); the other buttons keep their layout settings.
     */
    public void layoutButtons(int buttonWidth, int buttonHeight) {
        int layoutWidth = buttonWidth / 5;
        homeButtonLayout.setLayoutParams(createButtonLayoutParams(layoutWidth, buttonHeight, 0));
        bookmarkButtonLayout.setLayoutParams(createButtonLayoutParams(layoutWidth, buttonHeight, 1));
        noteButtonLayout.setLayoutParams(createButtonLayoutParams(layoutWidth, buttonHeight, 2));
        menuButtonLayout.setLayoutParams(createButtonLayoutParams(layoutWidth, buttonHeight, 3));
        shelfButtonLayout.setLayoutParams(createButtonLayoutParams(layoutWidth, buttonHeight, 4));

        // Icons are looked up from the activity only once; an id the activity does not find yields
        // a null entry, which the loop below skips.
        if (iconViews == null) {
            iconViews = new ArrayList<>();

            for (int labelIndex = 0; labelIndex < iconIds.length; labelIndex++) {
                iconViews.add((ImageView) activity.findViewById(iconIds[labelIndex]));
            }
        }

        Iterator iconItr = iconViews.iterator();

        while (iconItr.hasNext()) {
            ImageView icon = (ImageView) iconItr.next();
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            if (icon == null) {
                continue;
            }
            icon.setLayoutParams(layoutParams);
        }

        // These are stored for later seek bar layouts triggered by setPageText and updateMarks.
        footerHeight = buttonHeight;
        // Stored before layoutSeekBar so later relayouts from setPageText and updateMarks use the
        // same width and height.
        viewWidth = buttonWidth;

        layoutSeekBar(buttonWidth, buttonHeight);
        this.invalidate();
    }

    /**
     * The second parameter is the page column count that getStringCount checks for 2; nothing is
     * laid out again here, so the new label width takes effect on the next seek-bar layout.
     */
    public void setPageInfo(int total_number, int FRAMELAYOUT_INDEX) {
        totalPages = total_number;
        pageColumns = FRAMELAYOUT_INDEX;
        // Digit count of the decimal total: 250 pages gives 3.
        pageNumberDigits = String.valueOf(total_number).length();
    }

    /**
     * Binds progressBar to the mDownloads item for this volume and returns that item's progress
     * rate; volumes in normal or completed state skip all of it and return 0.
     */
    public int getDownloadProgress(DownloadEntry bookData, ProgressBar progressBar) {
        int currentProgress = 0;
        boolean isNewShelfItem = true;
        if ((((bookData.getDownloadState()) != DownloadEntry.DownloadStatus.STATUS_NORMAL))
                && (((bookData.getDownloadState()) != DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_COMPLETE))) {
            // All changes to mDownloads happen under its own lock, the same lock
            // refreshDownloadState, resumeDownloadUi and updateDownloadProgress take.
            synchronized (((ViewerBaseActivity) this.activity).mDownloads) {
                for (ShelfItem shelfItem : ((ViewerBaseActivity) this.activity).mDownloads) {
                    if (bookData.getBookId().equals(shelfItem.getTitle())) {
                        // bind shelf item to progress bar
                        shelfItem.toggleProgressBar(progressBar);
                        currentProgress = shelfItem.getProgressRate();

                        isNewShelfItem = false;
                    } else {
                        // A progress bar can be handed over from another volume, so it is detached
                        // from any item that still holds it, leaving one item per bar.
                        if (shelfItem.containsProgressBar(progressBar)) {
                            shelfItem.toggleProgressBar(null);
                        }
                    }
                }

                // No item exists for this volume yet: one is created with setDownloadInfo, bound
                // to the bar, and then a download listener is registered for the book.
                if (isNewShelfItem) { // No Match
                    LogUtil2.logDebug("## add donwload info since not found download info");

                    // Size of the partly downloaded file on disk; it stands in for the maximum
                    // size when the entry has no file size.
                    int downloadedValue = (int) LocalFileManager.getInstance(this.activity).getPartialFileSize(bookData.getContentsId(), null);

                    int maxSizeValue = (bookData.getFileSize()) == null ? downloadedValue : (bookData.getFileSize()).intValue();
                    // Java monitors are reentrant, so this nested block on the list already locked
                    // above does not block.
                    synchronized (((ViewerBaseActivity) this.activity).mDownloads) {
                        // Original file size falls back to the download file size when it is null.
                        Long dboridsize = bookData.getOriginalFileSize();
                        if (dboridsize == null) {
                            dboridsize = bookData.getDownloadFileSize();
                        }
                        ((ViewerBaseActivity) this.activity).setDownloadInfo(((ViewerBaseActivity) this.activity).mDownloads, bookData.getBookId(), maxSizeValue, dboridsize, bookData.getTitleId());
                        int size = ((ViewerBaseActivity) this.activity).mDownloads.size();
                        // Takes the last element, which works only while setDownloadInfo appends
                        // the new item at the end of the list.
                        ShelfItem targetItem = ((ViewerBaseActivity) this.activity).mDownloads.get(size - 1);

                        // bind shelf item to progress bar
                        targetItem.toggleProgressBar(progressBar);
                        currentProgress = targetItem.getProgressRate();
                    }

                    // add listener
                    ((ViewerBaseActivity) this.activity).reqSetDownloadListener(bookData.getBookId());
                }
            }
        }
        return currentProgress;
    }

    public void refreshShelfIcon() {
        updateShelfIcon(false);
    }

    public void setShelfListeners(View.OnClickListener clickEvent, View.OnTouchListener touchEvent) {
        shelfButtonLayout.setOnClickListener(clickEvent);
        shelfButtonLayout.setOnTouchListener(touchEvent);
        shelfButtonLayout.setEnabled(true);
        buttonEnabledStates.set(10, Boolean.valueOf(true));
    }

    /**
     * Also records the disabled state, so updateShelfIcon shows the disabled image from now on.
     */
    public void disableShelfButton() {
        shelfButtonLayout.setEnabled(false);
        buttonEnabledStates.set(10, Boolean.valueOf(false));
        shelfButtonDisabled = true;
    }

    public void setRotateListeners(View.OnClickListener clickEvent, View.OnTouchListener touchEvent) {
        rotateButtonLayout.setOnClickListener(clickEvent);
        rotateButtonLayout.setOnTouchListener(touchEvent);
        rotateButtonLayout.setEnabled(true);
        buttonEnabledStates.set(4, Boolean.valueOf(true));
    }

    /**
     * The max is set before the progress so a value above the old max is not clamped, e.g.
     * progress 250 with the max going from 100 to 300.
     */
    public void updateSeekBarProgress(int progress, int maxValue) {
        pageSeekBar.setMax(maxValue);
        pageSeekBar.setProgress(progress);
        // Moves the left edge out by one pixel and back again; the bounds change makes the bar lay
        // out and redraw with the new values, and it ends on its original bounds.
        pageSeekBar.layout(pageSeekBar.getLeft() - 1, pageSeekBar.getTop(), pageSeekBar.getRight(), pageSeekBar.getBottom());
        pageSeekBar.layout(pageSeekBar.getLeft() + 1, pageSeekBar.getTop(), pageSeekBar.getRight(), pageSeekBar.getBottom());
    }

    /**
     * Stores the direction that updateSeekBarMarks uses to mirror mark positions, and picks the
     * track drawables matching that direction.
     */
    public void setDirectionAndProgress(int progress, int maxValue, ViewerSettings.Direction frameDirection) {
        direction = frameDirection;
        Drawable progressOverlay;
        Drawable indeterminateOverlay;
        if (frameDirection == ViewerSettings.Direction.VERTICAL) {
            progressOverlay = ContextCompat.getDrawable(activity, 2131231083);
            indeterminateOverlay = ContextCompat.getDrawable(activity, 2131231083);
        } else {
            progressOverlay = ContextCompat.getDrawable(activity, 2131231082);
            indeterminateOverlay = ContextCompat.getDrawable(activity, 2131231082);
        }
        pageSeekBar.setProgressDrawable(progressOverlay);
        pageSeekBar.setIndeterminateDrawable(indeterminateOverlay);
        // Resetting to 0 first makes the next progress value a change even if it equals the old
        // one, so the new drawable is drawn with it.
        pageSeekBar.setProgress(0);
        updateSeekBarProgress(progress, maxValue);
    }

    public void setListListeners(View.OnClickListener clickEvent, View.OnTouchListener touchEvent) {
        listButtonLayout.setOnClickListener(clickEvent);
        listButtonLayout.setOnTouchListener(touchEvent);
        listButtonLayout.setEnabled(true);
        buttonEnabledStates.set(5, Boolean.valueOf(true));
    }

    public void setPreviousListeners(View.OnClickListener clickEvent, View.OnTouchListener touchEvent) {
        previousButtonLayout.setOnClickListener(clickEvent);
        previousButtonLayout.setOnTouchListener(touchEvent);
        previousButtonLayout.setEnabled(true);
        buttonEnabledStates.set(3, Boolean.valueOf(true));
    }


    /**
     * Refreshes one volume's thumbnail and, while it is downloading, redraws its bound progress
     * bars with the downloading drawable and the stored progress.
     */
    public void refreshDownloadState(String bookIdentifier) {
        DownloadEntry.DownloadStatus downloadStatus = this.getDownloadStatus(bookIdentifier);

        this.refreshThumbnails(bookIdentifier);

        // refreshBookModel (run through getDownloadStatus) has just copied the database status
        // into bookList, so the list entry's status replaces the first one.
        for (Iterator iter = this.bookList.iterator(); iter.hasNext();) {
            BookEntry searchList = (DownloadEntry) iter.next();
            if (searchList.getBookId().equals(bookIdentifier)) {
                downloadStatus = searchList.getDownloadState();
                break;
            }
        }
        // Normal and completed volumes stop after the thumbnail refresh.
        if (DownloadEntry.DownloadStatus.STATUS_NORMAL != downloadStatus
                && DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_COMPLETE != downloadStatus) {
            // A second database read, taken in case the status changed after the first.
            DownloadEntry.DownloadStatus currentStatus = this.getDownloadStatus(bookIdentifier);

            ArrayList progressBars = null;
            int progressPercentage = 0;
            synchronized (((ViewerBaseActivity) this.activity).mDownloads) {
                for (ShelfItem shelfItem : ((ViewerBaseActivity) this.activity).mDownloads) {
                    if (bookIdentifier.equals(shelfItem.getTitle())) {
                        progressBars = (ArrayList) shelfItem.getProgressBars();
                        progressPercentage = shelfItem.getProgressRate();
                        break;
                    }
                }
            }

            if (progressBars != null) {
                if (DownloadEntry.DownloadStatus.STATUS_DOWNLOADING == currentStatus) {
                    int progressDrawableId = 2131230913;
                    // mutate gives a drawable of its own that is not shared with other users of
                    // the same resource before it is resized to each bar.
                    Drawable progressDrawable = ContextCompat.getDrawable(this.activity, progressDrawableId).mutate();

                    Iterator iter = progressBars.iterator();
                    while (iter.hasNext()) {
                        ProgressBar pb = (ProgressBar) iter.next();
                        progressDrawable.setBounds(pb.getProgressDrawable().getBounds());
                        pb.setProgressDrawable(progressDrawable);
                        // Setting 0 and then the stored value forces a redraw even if the bar
                        // already shows that value.
                        pb.setProgress(0);
                        pb.setProgress(progressPercentage);
                        pb.invalidate();
                    }
                    this.refreshThumbnails(bookIdentifier);
                }
            }
        }
    }

    /**
     * Falls back to STATUS_NORMAL when refreshBookModel returns null, as it does after a
     * DatabaseException.
     */
    public DownloadEntry.DownloadStatus getDownloadStatus(String bookIdentifier) {
        BookEntry currentTitle = null;
        DownloadEntry.DownloadStatus downloadStatus = DownloadEntry.DownloadStatus.STATUS_NORMAL;

        currentTitle = this.refreshBookModel(bookIdentifier);
        if (currentTitle != null) {
            downloadStatus = currentTitle.getDownloadState();
        }
        return downloadStatus;
    }

    /**
     * Reads the volume from the database and copies its state, sizes, dates, read position, format
     * and rental info into the matching bookList entry; it returns the database object, not the
     * list entry, and returns null when the read throws DatabaseException, which is logged.
     */
    public DownloadEntry refreshBookModel(String bookIdentifier) {
        DownloadEntry.DownloadStatus downloadStatus = DownloadEntry.DownloadStatus.STATUS_NORMAL;

        DownloadEntry currentTitle = null;
        try {
            currentTitle = BookShelfDao.getInstance().getTitleVolume(bookIdentifier);

            downloadStatus = currentTitle.getDownloadState();
            DownloadEntry.FormatType format = currentTitle.getFormatType();

            // Locks bookList while writing into its entries; entries with no book id are skipped
            // and only the first match is updated.
            synchronized (bookList) {
                for (DownloadEntry listEntry : (ArrayList<DownloadEntry>) this.bookList) {
                    if (listEntry == null || listEntry.getBookId() == null) {
                        continue;
                    }
                    if (listEntry.getBookId().equals(bookIdentifier)) {
                        listEntry.setDownloadState(downloadStatus);

                        // 最新情報をコピーする
                        listEntry.setFileSize(currentTitle.getFileSize());
                        listEntry.setContentFormat(currentTitle.getContentFormat());
                        listEntry.setOriginalFileSize(currentTitle.getOriginalFileSize());
                        listEntry.setExpiryDate(currentTitle.getExpireDate());
                        listEntry.setLastReadDate(currentTitle.getLastReadDate());
                        listEntry.setPurchaseDate(currentTitle.getPurchaseDate());
                        listEntry.setDownloadDate(currentTitle.getDownloadDate());
                        listEntry.setDownloadFileSize(currentTitle.getDownloadFileSize());
                        listEntry.setReadPage(currentTitle.getReadPage());
                        listEntry.setReadPosition(currentTitle.getReadPosition());
                        listEntry.setReadRate(currentTitle.getReadRate());
                        listEntry.setUpdateDate(currentTitle.getUpdateDate());
                        listEntry.setFormatType(format);
                        listEntry.setRentalInfo(currentTitle.getRentalInfo());
                        break;
                    }
                }
            }

        } catch (DatabaseException e) {
            LogUtil2.logExceptionDetail(e);
        }
        return currentTitle;
    }

    /**
     * Converts bytes read into a percentage of the item's size and pushes it to the bound progress
     * bars. The database copy into bookList happens even while the viewer menu is hidden; the
     * progress bars are only updated while it is shown.
     */
    public void updateDownloadProgress(String bookIdentifier, long readed) {

        BookEntry bookModel = this.refreshBookModel(bookIdentifier);

        if (!((ViewerBaseActivity) activity).isVisibleViewerMenu()) {
            return;
        }

        ArrayList progressBars = null;

        long maxValue = 0L;
        int storedProgress = 0;
        ShelfItem targetItem = null;
        // The size is refreshed from the database model before being read. maxValue stays 0 unless
        // a match is found, so the check below also covers a volume with no item.
        synchronized (((ViewerBaseActivity) activity).mDownloads) {
            for (Iterator iter = ((ViewerBaseActivity) activity).mDownloads.iterator(); iter.hasNext();) {
                targetItem = (ShelfItem) iter.next();
                if (bookIdentifier.equals(targetItem.getTitle())) {
                    if (bookModel != null) {
                        targetItem.setSize(bookModel.getFileSize());
                    }
                    progressBars = (ArrayList) targetItem.getProgressBars();
                    maxValue = targetItem.getSize();
                    storedProgress = targetItem.getProgressRate();
                    break;
                }
            }
        }

        if (0L < maxValue) {
            // For example 3,000,000 bytes read of 12,000,000 gives 300,000,000 / 12,000,000 = 25.
            int currentProgress = (int) ((readed * 100L) / maxValue);

            // Only new values above 5 are applied, so 0–5 % are never shown and an unchanged value
            // triggers no redraw.
            if (storedProgress != currentProgress && currentProgress > 5) {
                targetItem.setProgressRate(currentProgress);

                if (progressBars != null) {
                    Iterator iter = progressBars.iterator();
                    while (iter.hasNext()) {
                        ProgressBar pb = (ProgressBar) iter.next();
                        pb.setProgress(currentProgress);
                        // At 100 % or more the bars switch to indeterminate mode.
                        if (100 <= currentProgress) {
                            pb.setIndeterminate(true);
                        }
                        pb.invalidate();
                    }
                }
            }
        }
    }

    protected boolean isDownloadingBook(String bookIdentifier) {
        if (activity instanceof ViewerBaseActivity) {
            ViewerBaseActivity baseActivity = (ViewerBaseActivity) activity;
            return baseActivity.mDownloadInstance.isDownloading(bookIdentifier);
        }
        return false;
    }

    /**
     * Each list is emptied rather than replaced, so the adapter that was given thumbnailItems
     * keeps referring to the same list object.
     */
    public void clearLists() {

        if (this.bookList != null) {
            this.bookList.clear();
        }
        if (thumbnailHelper != null) {
            thumbnailHelper.clear();
        }
        if (thumbnailItems != null) {
            thumbnailItems.clear();
        }
    }

    /**
     * Refreshes the volume's thumbnail, and when it has bound progress bars acts on the status
     * found in bookList: completed refreshes the thumbnail and stops, resumable redraws the bars
     * with the resume drawable and the stored progress, and any other status does nothing more.
     */
    public void resumeDownloadUi(String bookIdentifier) {
        DownloadEntry.DownloadStatus downloadStatus = this.getDownloadStatus(bookIdentifier);

        this.refreshThumbnails(bookIdentifier);

        ArrayList progressBars = null;
        int currentProgress = 0;

        synchronized (((ViewerBaseActivity) this.activity).mDownloads) {
            for (ShelfItem shelfItem : ((ViewerBaseActivity) this.activity).mDownloads) {
                if (bookIdentifier.equals(shelfItem.getTitle())) {
                    progressBars = (ArrayList) shelfItem.getProgressBars();
                    currentProgress = shelfItem.getProgressRate();
                    break;
                }
            }
        }

        if (progressBars != null) {
            for (Iterator iter = this.bookList.iterator(); iter.hasNext();) {
                BookEntry listEntry = (DownloadEntry) iter.next();
                if (bookIdentifier.equals(listEntry.getBookId())) {
                    // bookList has just been updated from the database by getDownloadStatus, so
                    // this status is the current one.
                    downloadStatus = listEntry.getDownloadState();

                    // 状態が変わっていたらアイコン変更
                    if (DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_COMPLETE == downloadStatus) {
                        this.refreshThumbnails(bookIdentifier);
                        return;
                    } else if (DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_RESUME == downloadStatus) {
                        // mutate keeps the bounds change on this copy of the resource drawable;
                        // progress goes to 0 and back so the bars redraw even with an unchanged
                        // value.
                        int progressResourceId = 2131230915;
                        Drawable progressDrawable = ContextCompat.getDrawable(this.activity, progressResourceId).mutate();

                        Iterator iter2 = progressBars.iterator();
                        while (iter2.hasNext()) {
                            ProgressBar pb = (ProgressBar) iter2.next();
                            progressDrawable.setBounds(pb.getProgressDrawable().getBounds());
                            pb.setProgressDrawable(progressDrawable);
                            pb.setProgress(0);
                            pb.setProgress(currentProgress);
                            pb.invalidate();
                        }
                        this.refreshThumbnails(bookIdentifier);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Always sets the text, but lays the seek bar out again only when the text changes length or
     * adjustWidth is true: "12/250" to "13/250" keeps the layout, while "9/250" to "10/250" redoes
     * it.
     */
    public void setPageText(String titleText, boolean adjustWidth) {
        if ((!pageTextView.getText().toString().equals(titleText) && (pageTextView.getText().toString().length() != titleText.length()))
                || (adjustWidth)) {
            pageTextView.setText(titleText);
            layoutSeekBar(viewWidth, footerHeight);
        } else {
            pageTextView.setText(titleText);
        }
    }

    public ViewerContents getCurrentContents() {
        return viewerContents;
    }

    public ViewerSettings.Direction getDirection() {
        return direction;
    }

    public int getFooterHeight() {
        return footerHeight;
    }

    public SeekBar getPageBar() {
        return pageSeekBar;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewerShelfMenuMode() {
        return viewerShelfMode;
    }

    /**
     * Live strip coordinate while a strip exists and the shelf mode is non-zero; otherwise the
     * saved coordinate, or -1 when none was saved.
     */
    public int getViewerShelfPosition() {
        int shelfX = -1;
        if (thumbnailView != null && viewerShelfMode != 0) {
            shelfX = thumbnailView.getCoordinateX();
        } else if (viewerShelfX != -1) {
            shelfX = viewerShelfX;
        }
        LogUtil2.logTagged(TAG, "##### [debug]getViewerShelfPosition shelfX = " + shelfX);
        return shelfX;
    }

    /**
     * Sets the shelf icon (slot 10 of iconViews), so layoutButtons must have built iconViews
     * first. A disabled shelf button always gets the disabled image.
     */
    public void updateShelfIcon(boolean isSelected) {
        if (shelfButtonDisabled) {
            ((ImageView) iconViews.get(10)).setImageResource(2131231151);
            return;
        }

        // A non-zero shelf menu mode from the activity's controller selects one normal/selected
        // pair; otherwise, or with a non-viewer activity, the other pair is used.
        if ((activity instanceof ViewerBaseActivity)
                && (((ViewerBaseActivity) activity).getBaseController().getShelfMenuMode() != 0)) {
            if (isSelected) {
                ((ImageView) iconViews.get(10)).setImageResource(2131231117);
            } else {
                ((ImageView) iconViews.get(10)).setImageResource(2131231115);
            }
        } else {
            if (isSelected) {
                ((ImageView) iconViews.get(10)).setImageResource(2131231152);
            } else {
                ((ImageView) iconViews.get(10)).setImageResource(2131231150);
            }
        }
    }

    /**
     * Shows at most one download-error dialog at a time for a failed or cancelled download.
     */
    public void showDownloadError(String bookIdentifier, FailureReason canceledCode) {
        Activity currentActivity = this.activity;
        // The callback given to AccessControlManager reloads the book's shelf record and only logs
        // its database or shelf exceptions.
        DownloadErrorInfo errorInfo = AccessControlManager.getInstance().createErrorDialogInfo(bookIdentifier, canceledCode, new AccessControlManager.ErrorCallback() {
            @Override
            public void onError(String bookId) {
                try {
                    BookShelfDao.getInstance().reloadShelf(bookId);
                } catch (DatabaseException e) {
                    LogUtil2.logExceptionDetail(e);
                } catch (ShelfException e) {
                    LogUtil2.logExceptionDetail(e);
                }
            }
        });
        // A null info means there is no error to show.
        if (errorInfo == null) {
            return;
        }
        if (dialogShowing) {
            return;
        }

        dialogShowing = true;

        // Auth errors go to the shared resolver instead of this dialog, and the flag is cleared at
        // once since this class shows nothing.
        if (errorInfo.isAuthError()) {
            ErrorCodeResolver.getResolver().showError(this.activity, errorInfo.getErrorCode(), errorInfo.getDetail());
            dialogShowing = false;
            return;
        }

        String errorMessage;

        // The detail is appended in parentheses: message "Download failed" with detail "42" gives
        // "Download failed(42)".
        if (errorInfo.getDetail() != null) {
            errorMessage = this.activity.getResources().getString(errorInfo.getMessageResId()) + "(" + errorInfo.getDetail() + ")";
        } else {
            errorMessage = this.activity.getResources().getString(errorInfo.getMessageResId());
        }

        new ErrorDialog(
                currentActivity,
                errorInfo.getTitle(),
                errorMessage,
                2131886156, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button clears the flag here.
                dialogShowing = false;
            }
        }, null, Boolean.FALSE, Boolean.TRUE);
    }

    /**
     * Empties and drops every view, list and the activity reference. Apart from layoutSeekBar, the
     * methods here do not check these fields for null before using them.
     */
    public void release() {
        if (footerView != null) {
            footerView.removeAllViews();
            footerView = null;
        }
        if (seekBarLayout != null) {
            seekBarLayout.removeAllViews();
            seekBarLayout = null;
        }
        if (thumbnailFrame != null) {
            thumbnailFrame.removeAllViews();
            thumbnailFrame = null;
        }
        pageSeekBar = null;
        if (iconViews != null) {
            iconViews.clear();
            iconViews = null;
        }
        if (homeButtonLayout != null) {
            homeButtonLayout.removeAllViews();
            homeButtonLayout = null;
        }
        if (bookmarkButtonLayout != null) {
            bookmarkButtonLayout.removeAllViews();
            bookmarkButtonLayout = null;
        }
        if (noteButtonLayout != null) {
            noteButtonLayout.removeAllViews();
            noteButtonLayout = null;
        }
        if (settingsButtonLayout != null) {
            settingsButtonLayout.removeAllViews();
            settingsButtonLayout = null;
        }
        if (extraButtonLayout != null) {
            extraButtonLayout.removeAllViews();
            extraButtonLayout = null;
        }
        if (optionalButtonLayout != null) {
            optionalButtonLayout.removeAllViews();
            optionalButtonLayout = null;
        }
        if (menuButtonLayout != null) {
            menuButtonLayout.removeAllViews();
            menuButtonLayout = null;
        }
        if (previousButtonLayout != null) {
            previousButtonLayout.removeAllViews();
            previousButtonLayout = null;
        }
        if (rotateButtonLayout != null) {
            rotateButtonLayout.removeAllViews();
            rotateButtonLayout = null;
        }
        if (listButtonLayout != null) {
            listButtonLayout.removeAllViews();
            listButtonLayout = null;
        }

        if (shelfButtonLayout != null) {
            shelfButtonLayout.removeAllViews();
            shelfButtonLayout = null;
        }

        viewerContents = null;

        if (pageMarkViews != null) {
            pageMarkViews.clear();
            pageMarkViews = null;
        }
        if (sectionList != null) {
            sectionList.clear();
            sectionList = null;
        }
        buttonEnabledStates = null;
        pageTextView = null;
        activity = null;
        // clearLists does not need the activity, so it can still run after the reference is
        // dropped.
        clearLists();
    }

    /**
     * A position past the end of thumbnailItems, or an empty slot, gives null.
     */
    public DownloadEntry getBookAt(int idx) {
        ShelfBookItem bookid = null;
        if (idx < thumbnailItems.size()) {
            bookid = (ShelfBookItem) thumbnailItems.get(idx);
        }
        if (bookid == null) {
            return null;
        }

        return this.getBookOf(bookid);
    }

    /**
     * When isSelected is true the volume is looked up in bookList, otherwise in thumbnailHelper's
     * items.
     */
    public DownloadEntry getBookOf(ShelfBookItem bookItem) {
        DownloadEntry titleModel = null;
        if (bookItem.isSelected()) {
            titleModel = findBookInList(bookItem.getTitle());
        } else {
            titleModel = getBookById(bookItem.getTitle());
        }

        return titleModel;
    }

    /**
     * A null id gives null without consulting thumbnailHelper.
     */
    public DownloadEntry getBookById(String bookId) {
        ItemDetails shelfItem = null;

        if (null == bookId) {
            return null;
        }

        shelfItem = thumbnailHelper.findItemById(bookId);

        return thumbnailHelper.toBookItem(shelfItem);
    }

    /**
     * Loads the title's volumes in two passes: the first, with viewMode 1, only reads the first
     * volume's title type; the second uses the shelf sort index unless that type is "5". It then
     * refills bookList, rebuilds thumbnailItems and records initialShelfIndex.
     */
    protected void loadBookList() {
        ArrayList items = new ArrayList<>();
        ArrayList purchaseList = new ArrayList<>();
        ArrayList thumbnailShelfItems = null;
        viewMode = 1;
        isSpreadMode = displayHelper.isSortEnabled(this.activity);

        siteUrl = viewerContents.getTitleId();
        contentId = this.viewerContents.getShelfId();

        // The loader fills the items and purchaseList it is given and returns the shelf items; a
        // null result stops the load with the lists unchanged.
        thumbnailShelfItems = ShelfVolumeLists.loadTitleVolumeSmallList(
                siteUrl,
                isSpreadMode,
                viewMode,
                1,
                items,
                purchaseList,
                1,
                false);
        if (thumbnailShelfItems == null) {
            return;
        }

        // A null type or any type other than "5" switches the second pass to the shelf sort order;
        // type "5" keeps viewMode 1.
        if (((DownloadEntry) items.get(0)).getTitleType() == null
                || !((DownloadEntry) items.get(0)).getTitleType().equals("5")) {
            viewMode = displayHelper.getSortIndex(this.activity);// 本棚設定に従った並び順
        }

        // The same lists are passed to the second call, so they are emptied first to avoid doubled
        // entries.
        items.clear();
        purchaseList.clear();
        thumbnailShelfItems.clear();

        thumbnailShelfItems = ShelfVolumeLists.loadTitleVolumeSmallList(
                siteUrl,
                isSpreadMode,
                viewMode,
                1,
                items,
                purchaseList,
                1,
                false);

        bookList.clear();
        bookList.addAll(items);

        // The changed flag tracks whether the type is "5" and keeps its previous value when the
        // type is null.
        if (((DownloadEntry) items.get(0)).getTitleType() != null) {
            boolean modeMatches = ((DownloadEntry) items.get(0)).getTitleType().equals("5");
            this.thumbnailHelper.setChanged(modeMatches);
        }
        thumbnailItems.clear();

        // In the type-"5" case at most one purchase item goes in front of the owned volumes: the
        // first non-"lead" item, and only if its priority is above the first volume's number
        // (volume 3 with priority 5 adds it; priority 2 does not). Otherwise every purchase item
        // is handed to thumbnailHelper.
        if (purchaseList.size() != 0) {
            if (this.thumbnailHelper.isChanged()) {
                int currentVolumeNumber = (((DownloadEntry) items.get(0)).getVolumeNo());

                int firstNonLeadIndex = indexOfFirstNonLead(purchaseList);
                if (firstNonLeadIndex >= 0) {
                    if (currentVolumeNumber < ((ItemDetails) purchaseList.get(firstNonLeadIndex)).getPriority()) { // 現在の巻より上位の巻があれば
                        this.thumbnailHelper.addItem((ItemDetails) purchaseList.get(firstNonLeadIndex));
                        ShelfBookItem item = new ShelfBookItem(((ItemDetails) purchaseList.get(firstNonLeadIndex)).getIdentifier(), false, Integer.valueOf(((ItemDetails) purchaseList.get(firstNonLeadIndex)).getGenre()).intValue(), ((DownloadEntry) items.get(0)).getSeriesName(), ((ItemDetails) purchaseList.get(firstNonLeadIndex)).getPriority());
                        thumbnailItems.add(item);
                    }
                }
            } else {
                this.thumbnailHelper.addAll(purchaseList);
            }
        }
        if (this.thumbnailHelper.isChanged()) {
            for (int itemIndex = 0; itemIndex < items.size(); itemIndex++) {
                ShelfBookItem shelfItem = new ShelfBookItem(((DownloadEntry) items.get(itemIndex)).getBookId(), true, Integer.valueOf(((DownloadEntry) items.get(itemIndex)).getVolumeId()).intValue(), ((DownloadEntry) items.get(itemIndex)).getSeriesName(), ((DownloadEntry) items.get(itemIndex)).getVolumeNo());
                thumbnailItems.add(shelfItem);
            }
            // Walks purchaseList from the end, so only the last "lead" item is added, after all
            // owned volumes.
            for (int itemIndex = purchaseList.size() - 1; itemIndex >= 0; itemIndex--) {
                if (((ItemDetails) purchaseList.get(itemIndex)).getIdentifier().equals("lead")) {
                    this.thumbnailHelper.addItem((ItemDetails) purchaseList.get(itemIndex));
                    ShelfBookItem item = new ShelfBookItem(((ItemDetails) purchaseList.get(itemIndex)).getIdentifier(), false, Integer.valueOf(((ItemDetails) purchaseList.get(itemIndex)).getGenre()).intValue(), ((DownloadEntry) items.get(0)).getSeriesName(), ((ItemDetails) purchaseList.get(itemIndex)).getPriority());
                    thumbnailItems.add(item);
                    break;
                }
            }
        } else {
            // Outside the type-"5" case the thumbnails are the loader's own result, in its order.
            thumbnailItems.addAll(thumbnailShelfItems);

        }
        String identifier = viewerContents.getBookId();
        int counter = 0;

        // The loop does not stop at a match, so the last match wins; with no match
        // initialShelfIndex keeps its previous value.
        for (Iterator iter = thumbnailItems.iterator(); iter.hasNext();) {
            ShelfBookItem item = (ShelfBookItem) iter.next();
            if (identifier.equals(item.getTitle())) {
                this.initialShelfIndex = counter;
            }
            counter++;
        }
    }

    /**
     * Finds the volume's position in thumbnailItems and asks the strip whether that position is on
     * screen; an unknown id or no strip gives false.
     */
    public boolean isThumbnailVisible(String bookIdentifier) {
        if (bookIdentifier == null || thumbnailView == null) {
            return false;
        }

        int counter = 0;
        for (Iterator iter = thumbnailItems.iterator(); iter.hasNext();) {
            ShelfBookItem item = (ShelfBookItem) iter.next();
            if (bookIdentifier.equals(item.getTitle())) {
                break;
            }
            counter++;
        }

        if (thumbnailItems.size() <= counter) {
            return false;
        }

        return thumbnailView.isDisplayed(counter);
    }

    /**
     * Thumbnails are shown only in viewer mode 1, when there is more than one volume or exactly
     * one that isGroupable accepts.
     */
    public boolean shouldShowThumbnails() {
        return (1 == viewerContents.getViewerMode()
                && (bookList.size() > 1
                || (bookList.size() == 1 && true == viewerContents.isGroupable(isSpreadMode))));
    }

    public void setDisableRotateButtonEvent(View.OnClickListener clickEvent) {
    }

    /**
     * Applies the state to every button and the seek bar, then resets each enabled slot to its
     * normal icon through updateButtonIcon. buttonEnabledStates is not changed, so a slot with no
     * listeners stays closed to icon updates even after setEnabled(true).
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setSeekBarEnable(enabled);
        homeButtonLayout.setEnabled(enabled);
        bookmarkButtonLayout.setEnabled(enabled);
        noteButtonLayout.setEnabled(enabled);
        settingsButtonLayout.setEnabled(enabled);
        menuButtonLayout.setEnabled(enabled);
        previousButtonLayout.setEnabled(enabled);
        rotateButtonLayout.setEnabled(enabled);
        listButtonLayout.setEnabled(enabled);
        extraButtonLayout.setEnabled(enabled);
        shelfButtonLayout.setEnabled(enabled);
        if (optionalButtonLayout != null) {
            optionalButtonLayout.setEnabled(enabled);
        }
        for (int iconIdx = 0; iconIdx < iconIds.length; iconIdx++) {
            updateButtonIcon(false, iconIdx);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the badge's space in the layout.
     */
    public void setReadModeBadgeVisible(boolean modeSwitched) {
        ImageView modeBadgeView = (ImageView) findViewById(2131297087);
        modeBadgeView.setVisibility(modeSwitched ? View.VISIBLE : View.INVISIBLE);
    }

    public void setRotateStatusEnable(boolean isEnable) {
        new StringBuilder().append("setRotateStatusEnable() isEnable = ").append(isEnable);
    }

    /**
     * Enabling shows the mark frame only when sections exist; disabling hides both the seek bar
     * and the frame.
     */
    public void setSeekBarEnable(boolean isEnable) {
        if (isEnable) {
            seekBarLayout.setVisibility(View.VISIBLE);
            if (sectionList != null && sectionList.size() != 0) {
                thumbnailFrame.setVisibility(View.VISIBLE);
            }
        } else {
            seekBarLayout.setVisibility(View.GONE);
            thumbnailFrame.setVisibility(View.GONE);
        }
    }

    public void setSeekBarEvent(SeekBar.OnSeekBarChangeListener seekEvent) {
        pageSeekBar.setOnSeekBarChangeListener(seekEvent);
    }

    public void setViewerShelfMenuMode(int viewerShelfMenuMode) {
        this.viewerShelfMode = viewerShelfMenuMode;
    }

    public void setViewerShelfPosition(int shelfX) {
        LogUtil2.logTagged(TAG, "##### [debug]setViewerShelfPosition shelfX = " + shelfX);
        this.viewerShelfX = shelfX;
    }

    public void setViewerShelfPriority(boolean priority) {
        this.shelfPriority = priority;
    }

    /**
     * Only VISIBLE does extra work: the one-time list and strip setup, the shelfPriority request
     * and showing the footer frame. Other values go straight to the superclass.
     */
    @Override
    public void setVisibility(int visibility) {

        if (visibility == View.VISIBLE) {
            // The flag is set before the loading starts, so the setup runs once per initialisation
            // even if it ends without a strip.
            if (!initialized) {
                LogUtil2.logTagged(TAG, "Menu is Initial start-up.");
                initialized = true;
                if (hasViewerContents()) {
                    this.loadBookList();
                    if (shouldShowThumbnails()) {
                        thumbnailView = (HorizontalThumbnailView) footerView.findViewById(2131296279);
                        thumbnailAdapter = new ViewerShelfAdapter(this, activity, 2131296278, thumbnailItems);
                        thumbnailView.setAdapter(thumbnailAdapter);
                        // -1 means no saved coordinate, so the strip starts at the current
                        // volume's index instead.
                        if (-1 == viewerShelfX) {
                            thumbnailView.setInitialPosition(initialShelfIndex);
                        } else {
                            thumbnailView.setInitialCoordinate(viewerShelfX);
                        }

                        LinearLayout lin_header_layout = (LinearLayout) footerView.findViewById(2131296278);
                        lin_header_layout.setVisibility(View.VISIBLE);

                        thumbnailView.setVisibility(View.VISIBLE);
                    } else {
                        this.clearLists();
                    }
                } else {
                    this.clearLists();
                }

                // Refreshes the shelf icon only for an enabled shelf button; the disabled case
                // keeps what disableShelfButton set up.
                if (shelfButtonLayout.isEnabled()) {
                    refreshShelfIcon();
                }
            }

            // A pending priority request takes effect only when a strip exists; otherwise it stays
            // pending for a later show.
            if (shelfPriority && thumbnailView != null) {
                viewerShelfMode = 2;
                shelfPriority = false;
            }

            FrameLayout menuFrame = (FrameLayout) footerView.findViewById(2131297031);
            menuFrame.setVisibility(View.VISIBLE);
        }
        super.setVisibility(visibility);
    }

    /**
     * UNDEFINED format means there is nothing to list, so no volume list is loaded.
     */
    public boolean hasViewerContents() {
        return viewerContents.getContentFormat() != ContentFormat.UNDEFINED;
    }

    /**
     * Handles a tap on a thumbnail. Tapping the volume already open does nothing; otherwise the
     * tap is logged by purchase state, a completed download opens through handleBookTap, and the
     * remaining cases go through the branch below.
     */
    public void onBookItemClicked(int adapterPosition) {
        DownloadEntry listEntry = this.getBookAt(adapterPosition);
        if (listEntry != null) {
            BookEntry currentContents = viewerContents;
            if (currentContents == null || !currentContents.getBookId().equals(listEntry.getBookId())) {
                if (listEntry.getPurchaseTime() == null) {
                    AnalyticsTracker.getInstance().logEvent("select_content_not_purchased");
                } else {
                    AnalyticsTracker.getInstance().logEvent("select_content_purchased");
                }

                // A purchased volume that is neither complete nor downloading only reaches the
                // branch below when ShelfUtil.checkAccountRequired returns true; otherwise the tap
                // only logs the analytics event.
                if (DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_COMPLETE == listEntry.getDownloadState()) {
                    this.handleBookTap(adapterPosition);
                } else if (((listEntry.getDownloadState()) == DownloadEntry.DownloadStatus.STATUS_DOWNLOADING) ||
                        listEntry.getPurchaseTime() == null ||
                        ShelfUtil.checkAccountRequired(this.activity)) {

                    // A time-limited volume gets a dialog whose positive button removes it through
                    // TimeLimitRemoveListener and whose negative button does nothing.
                    if (new TimeLimitChecker(listEntry.getTitleId(), listEntry.getVolumeId()).isTimeLimited()) {
                        new HtmlMessageDialog(
                                activity,
                                2131886143,
                                ShelfUtil.getTimeLimitMessage(activity),
                                2131886156,
                                2131886157,
                                new FooterMenuView.TimeLimitRemoveListener(listEntry.getBookId()),
                                new NoOpClickListener(),
                                true);
                    } else {
                        String startURL = null;
                        String url = null;
                        // An unpurchased volume opens the store page for it; a purchased one goes
                        // through handleBookTap.
                        if (listEntry.getPurchaseTime() == null) {
                            startURL = WebViewUtil.getBLSiteURL(siteUrl, listEntry.getVolumeId());

                            try {
                                URL URLStartPage = new URL(startURL);
                                url = WebViewUtil.getBLSiteURLwithAffNextURL(URLStartPage, "");
                            } catch (MalformedURLException e1) {
                                // On a malformed URL the exception is logged and url stays null
                                // when it is passed to showStoreAccessActivity.
                                LogUtil2.logForced("onTouchListView() catched exception:" + e1);
                            }

                            Bundle params = new Bundle();
                            params.putString("select", "cover");
                            params.putString("select_from_viewer", "viewer_bookshelf");
                            AnalyticsTracker.getInstance().logEvent("view_store_product", params);
                            // Publishes the shelf id before leaving for the store.
                            sendShelfEvent();

                            if (this.activity instanceof ViewerBaseActivity) {
                                ((ViewerBaseActivity) this.activity).showStoreAccessActivity(url, listEntry.getBookId());
                            }
                        } else {
                            this.handleBookTap(adapterPosition);
                        }
                    }
                }
            }
        }
    }

    /**
     * With a sort change the lists are not edited; the cleared flag makes the next show rebuild
     * them in the new order. Otherwise the first match is dropped from both lists and every
     * thumbnail is refreshed.
     */
    public void removeBook(String bookId, boolean isSortChanged) {
        if (isSortChanged) {
            initialized = false;
        } else {
            ShelfBookItem book = null;
            if (null != bookId) {
                for (Iterator iter = this.thumbnailItems.iterator(); iter.hasNext();) {
                    book = (ShelfBookItem) iter.next();

                    if (bookId.equals(book.getTitle())) {
                        iter.remove();
                        break;
                    }
                }

                for (Iterator iter = this.bookList.iterator(); iter.hasNext();) {
                    DownloadEntry listBook = (DownloadEntry) iter.next();
                    if (bookId.equals(listBook.getBookId())) {
                        iter.remove();
                        break;
                    }
                }
            }
            // Runs even for a null id, in which case nothing was removed and the refresh is
            // unconditional.
            this.refreshThumbnails(null);
        }
    }

    /**
     * A null id refreshes the strip unconditionally; otherwise only when that volume's thumbnail
     * is on screen.
     */
    public void refreshThumbnails(String bookIdentifier) {
        if (thumbnailView != null && (bookIdentifier == null || this.isThumbnailVisible(bookIdentifier))) {
            thumbnailView.refreshViews();
        }
    }

    /**
     * Wraps the shelf id, not a book id, in an IndexHolder for ShelfIndexNotifier subscribers.
     */
    public void sendShelfEvent() {
        int currentBookId = contentId;

        ShelfIndexNotifier eventDispatcher = ShelfIndexNotifier.getInstance();
        IndexHolder holder = new IndexHolder();
        holder.setIndex(currentBookId);
        eventDispatcher.publish(holder);
    }

    /**
     * The change test uses newSyncRecordItemList but the stored list is markList, so callers must
     * pass lists describing the same sections. On a change all marks are hidden and the seek bar
     * is laid out again, which places the new marks and shows the frame once.
     */
    public void updateMarks(ArrayList newSyncRecordItemList, ArrayList markList) {
        if ((hasListChanged(newSyncRecordItemList, markList) == true)) {
            if (seekBarDirty == true) {
                if (pageMarkViews != null) {
                    for (int markCounter = 0; markCounter < pageMarkViews.size(); markCounter++) {
                        ((ImageView) pageMarkViews.get(markCounter)).setVisibility(View.GONE);
                    }
                }
                // seekBarDirty is still set at this point, so layoutSeekBar shows or hides the
                // frame to match the new list.
                sectionList = markList;
                layoutSeekBar(viewWidth, footerHeight);
            }
        }
    }


    /**
     * Positive-button action of the time-limit dialog for one book id.
     */
    private class TimeLimitRemoveListener implements DialogInterface.OnClickListener {

        private String bookId;

        public TimeLimitRemoveListener(String bookId) {
            this.bookId = bookId;
        }

        /**
         * Deletes the volume's files, then its database row, then removes it from the lists and
         * tells the activity with code 3; the files go first because the entry read at the start
         * is needed for that step. A database or shelf exception stops the remaining steps and is
         * only logged.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            DownloadEntry entry;
            try {
                entry = BookShelfDao.getInstance().getTitleVolume(this.bookId);
                ViewerDataUtil.removeBookContents(entry, activity);
                BookShelfDao.getInstance().deleteBook(this.bookId);

                removeBook(this.bookId, false);

                if (activity instanceof ViewerBaseActivity) {
                    ((ViewerBaseActivity) activity).sendViewerShelfToShelf(
                            entry.getBookId(),
                            entry.getTitleId(),
                            entry.getVolumeId(),
                            3);
                }

                Bundle params = new Bundle();
                params.putString("select", "expiration");
                AnalyticsTracker.getInstance().logEvent("remove_content", params);
                AnalyticsTracker.getInstance().logEvent("remove_content_limited");

            } catch (DatabaseException e) {
                LogUtil2.logForced("fail removeTimeLimitContents():" + e.getMessage());
            } catch (ShelfException e2) {
                LogUtil2.logForced("fail removeTimeLimitContents():" + e2.getMessage());
            }
        }
    }


    /**
     * Used for the negative button of the time-limit dialog.
     */
    private class NoOpClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Do nothing
        }
    }

}
