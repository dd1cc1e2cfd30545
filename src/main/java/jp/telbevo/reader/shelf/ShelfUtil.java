/*
 * Static helpers for the bookshelf screens: sizing shelf item views from a ShelfLayoutInfo,
 * validating shelf names, formatting file sizes, checking storage room, and deciding whether a
 * downloaded entry may be opened or downloaded. The open and download checks combine the entry's
 * start and end dates (through TimeLimitChecker), its retry count read as a status code, and the
 * offline-limit state from LastMemberCheck. When content has expired, a dialog is shown whose yes
 * button runs ExpiredContentClickListener, which deletes the book and then refreshes or finishes
 * the current shelf fragment. One static warningDialog holds the latest account warning and is
 * cleared when its activity is destroyed. Several methods cast the given Context to
 * BSFragmentActivity, so callers must pass that activity.
 */
package jp.telbevo.reader.shelf;

import app.dialog.ErrorDialog;
import app.dialog.HtmlMessageDialog;
import app.dialog.WhiteListMessageDialog;

import app.exception.DatabaseException;
import app.exception.DownloadException2;
import app.exception.ShelfException;

import app.analytics.AnalyticsTracker;
import app.model.BookEntry;
import app.model.DownloadEntry;
import app.model.Shelf;
import app.preference.AccountManager;
import app.preference.LastMemberCheck;
import app.shelf.BookShelfDao;
import app.shelf.DownloadManager;
import app.shelf.TimeLimitChecker;
import app.util.AppException;
import app.util.LogUtil2;
import app.util.ServerConfig;
import app.util.StorageUtils;
import app.util.ViewerDataUtil;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import jp.telbevo.reader.R;
import jp.telbevo.reader.main.MainApplication;
import jp.telbevo.reader.main.MainProcessActivity;
import jp.telbevo.reader.main.SplashActivity;
import jp.telbevo.reader.util.web.WebViewUtil;

public abstract class ShelfUtil {
    // Resbundle
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");

    /**
     * Latest dialog created by checkAccountRequired, shared by every caller. isWarningDialogShown
     * reads it, and the destroy callback sets it to null only while it still refers to the same
     * dialog, so a later warning replaces an earlier one.
     */
    static ErrorDialog warningDialog = null;

    /**
     * Fraction of the spare height (available height minus minimum item height) placed above the
     * file-size label: 300 px available and 200 px minimum gives a 30 px top margin.
     */
    private static final float SHELF_TOP_OFFSET_RATE = 0.3F;
    /**
     * Scale applied to the computed container height; at 1.0 the height stays the same apart from
     * truncation to int.
     */
    private static final double SHELF_HEIGHT_TO_USE_RATE = 1.0;
    /**
     * Multiplier on the download size in hasEnoughExternalDisk and hasEnoughInternalDisk, so those
     * checks require room for twice the download.
     */
    private static final long DOWNLOAD_SIZE_RATE = 2L;
    /**
     * Fraction of total storage counted as usable; at 1.0 the whole volume counts.
     */
    private static final float MAX_USE_RATE = 1.0F;
    /**
     * Longest shelf name validateName accepts, counted in UTF-16 chars of the untrimmed name.
     */
    private static final int MAX_SHELF_TITLE_LENGTH = 255;
    /**
     * Path suffix appended at the end of the auth-error help URL.
     */
    private static final String AUTH_ERROR_HELP = "/auth-error";

    /**
     * Yes-button handler for the expired-content dialogs from checkOpenContent. The context must
     * be a BSFragmentActivity, because onClick casts it.
     */
    private static class ExpiredContentClickListener implements DialogInterface.OnClickListener {
        Context context;
        String contentId;

        public ExpiredContentClickListener(Context context, String contentId) {
            this.context = context;
            this.contentId = contentId;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                // Stored contents are removed only when a current fragment exists and is not the
                // home shelf; the database row is deleted in every case.
                BaseShelfFragment fragment = ((BSFragmentActivity)context).getCurrentShelfFragment();

                if (fragment != null && !(fragment instanceof ShelfHomeFragment)) {
                    DownloadEntry bookEntry = BookShelfDao.getInstance().getTitleVolume(contentId);
                    ViewerDataUtil.removeBookContents(bookEntry, context);
                }
                // If the delete throws DatabaseException or ShelfException, the view update and
                // analytics below are skipped and the exception is only logged.
                BookShelfDao.getInstance().deleteBook(contentId);
                // The fragment is read again after the delete, and an AbstractShelfFragment then
                // drops the book from its own list.
                fragment = ((BSFragmentActivity)context).getCurrentShelfFragment();
                if (fragment != null && fragment instanceof AbstractShelfFragment) {
                    ((AbstractShelfFragment) fragment).removeShelfBook(contentId);
                }
                // Search and list-style shelf fragments mark the activity to finish later, while
                // the main bookshelf fragment only schedules a refresh; any other fragment is left
                // as it is.
                if (fragment instanceof ShelfFragment || ShelfUtil.isShelfOrSubShelfFragment(fragment)) {
                    ((BSFragmentActivity)context).setPendingFinish(true);
                } else if (fragment instanceof BookshelfFragment) {
                    ((BSFragmentActivity)context).postUpdateShelf();
                }
                // Analytics
                Bundle params = new Bundle();
                // Logs one event that carries the removal reason, then a second event that counts
                // removals of limited content.
                params.putString("select", "expiration");
                AnalyticsTracker.getInstance().logEvent("remove_content", params);
                AnalyticsTracker.getInstance().logEvent("remove_content_limited");
            } catch (DatabaseException e) {
                LogUtil2.logExceptionDetail(e);
            } catch (ShelfException e) {
                LogUtil2.logExceptionDetail(e);
            }
        }
    }

    /**
     * Uses the shelf background in shelf view mode and the home background in every other mode.
     */
    public static void applyShelfBackground(BSFragmentActivity activity, View view) {
        if(activity.getViewMode() == BSFragmentActivity.ShelfViewMode.SHELF_VIEW_MODE_SHELF) {
            view.setBackgroundResource(R.drawable.bg_shelf);
        } else {
            view.setBackgroundResource(R.drawable.bg_home);
        }
    }

    /**
     * Sizes a shelf item that has no button. The container takes the available width. When the
     * available height exceeds the minimum item height, the container stretches to that height and
     * the file-size label moves down by 30% of the surplus. Otherwise the container uses the
     * minimum height plus top and bottom padding. Child params are cast to
     * LinearLayout.LayoutParams, so the cast throws if a child sits in another layout. Nothing
     * changes when the container view is missing.
     */
    public static void layoutItemView(View view, ShelfLayoutInfo info) {
        // get layout parameters
        View containerView = view.findViewById(R.id.shelfItemLayout);
        TextView bookFileSize = (TextView)view.findViewById(R.id.bookFileSize);
        TextView bookTitle = (TextView)view.findViewById(R.id.bookTitle);
        ImageView bookCover = (ImageView)view.findViewById(R.id.bookCover);
        LinearLayout.LayoutParams containerParams, bookFileSizeParams, bookTitleParams, bookCoverParams;
        bookCoverParams = null;
        // A missing child view leaves its params null and its step below is skipped, so layouts
        // without a title, cover or size label still get sized.
        containerParams = (containerView != null) ? (LinearLayout.LayoutParams)containerView.getLayoutParams() : null;
        bookFileSizeParams = (bookFileSize != null) ? (LinearLayout.LayoutParams)bookFileSize.getLayoutParams() : null;
        bookTitleParams = (bookTitle != null) ? (LinearLayout.LayoutParams)bookTitle.getLayoutParams() : null;
        bookCoverParams = (bookCover != null) ? (LinearLayout.LayoutParams)bookCover.getLayoutParams() : null;

        // update layout parameters
        if(containerParams != null) {
            if(bookTitleParams != null) {
                bookTitleParams.setMargins(bookTitleParams.leftMargin, view.getResources().getDimensionPixelSize(R.dimen.cShelfItemExceptButtonMarginTitle), bookTitleParams.rightMargin, bookTitleParams.bottomMargin);
                bookTitle.setLayoutParams(bookTitleParams);
            }
            if(bookCoverParams != null) {
                bookCoverParams.setMargins(bookCoverParams.leftMargin, view.getResources().getDimensionPixelSize(R.dimen.cShelfItemExceptButtonMarginCoverTop), bookCoverParams.rightMargin, bookCoverParams.bottomMargin);
                bookCover.setLayoutParams(bookCoverParams);
            }
            containerParams.width = info.getAvailableWidth();
            int listHeight = info.getAvailableHeight();
            int viewMinHeight = view.getResources().getDimensionPixelSize(R.dimen.cShelfItemExceptButtonHeightMin);
            // Worked example: listHeight 400 and viewMinHeight 250 give a label margin of (400 -
            // 250) * 0.3 = 45 px and a container height of 400.
            if(viewMinHeight < listHeight) {
                if(bookFileSizeParams != null) {
                    float mergin = ((listHeight - viewMinHeight) * SHELF_TOP_OFFSET_RATE);
                    bookFileSizeParams.setMargins(bookFileSizeParams.leftMargin, (int)mergin, bookFileSizeParams.rightMargin, bookFileSizeParams.bottomMargin);
                    bookFileSize.setLayoutParams(bookFileSizeParams);
                }
                // The item fills the whole available height, because the rate is 1.0.
                containerParams.height = (int)(listHeight * SHELF_HEIGHT_TO_USE_RATE);
            } else {
                // At or below the minimum the item takes its natural height: a minimum of 250 with
                // padding 10 and 12 gives 272, which can exceed the available height.
                int viewPaddingTop = view.getResources().getDimensionPixelSize(R.dimen.cShelfItemExceptButtonPaddingTop);
                int viewPaddingBottom = view.getResources().getDimensionPixelSize(R.dimen.cShelfItemExceptButtonPaddingBottom);
                if(bookFileSizeParams != null) {
                    bookFileSizeParams.setMargins(bookFileSizeParams.leftMargin, viewPaddingTop, bookFileSizeParams.rightMargin, bookFileSizeParams.bottomMargin);
                    bookFileSize.setLayoutParams(bookFileSizeParams);
                }
                containerParams.height = (int)((viewMinHeight + viewPaddingTop + viewPaddingBottom) * SHELF_HEIGHT_TO_USE_RATE);
            }
            // Setting the params again makes the container request a layout pass that uses the
            // changed width and height.
            containerView.setLayoutParams(containerParams);
        }
    }

    /**
     * Same sizing as layoutItemView, but the stretch threshold is the with-button minimum height.
     * It also gives the button a top margin and a fixed pixel width and height. The fallback
     * height still uses the padding dimensions of the item without a button.
     */
    public static void layoutItemViewWithButton(View view, ShelfLayoutInfo info) {
        // get layout parameters
        View containerView = view.findViewById(R.id.shelfItemLayout);
        TextView bookFileSize = (TextView)view.findViewById(R.id.bookFileSize);
        TextView bookTitle = (TextView)view.findViewById(R.id.bookTitle);
        ImageView bookCover = (ImageView)view.findViewById(R.id.bookCover);
        Button bookButton = (Button)view.findViewById(R.id.bookButton);
        LinearLayout.LayoutParams containerParams, bookFileSizeParams, bookTitleParams, bookCoverParams, bookButtonParams;
        bookCoverParams = null;
        bookButtonParams = null;
        containerParams = (containerView != null) ? (LinearLayout.LayoutParams)containerView.getLayoutParams() : null;
        bookFileSizeParams = (bookFileSize != null) ? (LinearLayout.LayoutParams)bookFileSize.getLayoutParams() : null;
        bookTitleParams = (bookTitle != null) ? (LinearLayout.LayoutParams)bookTitle.getLayoutParams() : null;
        bookCoverParams = (bookCover != null) ? (LinearLayout.LayoutParams)bookCover.getLayoutParams() : null;
        bookButtonParams = (bookButton != null) ? (LinearLayout.LayoutParams)bookButton.getLayoutParams() : null;

        // update layout parameters
        if(containerParams != null) {
            if(bookTitleParams != null) {
                bookTitleParams.setMargins(bookTitleParams.leftMargin, view.getResources().getDimensionPixelSize(R.dimen.cShelfItemExceptButtonMarginTitle), bookTitleParams.rightMargin, bookTitleParams.bottomMargin);
                bookTitle.setLayoutParams(bookTitleParams);
            }
            if(bookCoverParams != null) {
                bookCoverParams.setMargins(bookCoverParams.leftMargin, view.getResources().getDimensionPixelSize(R.dimen.cShelfItemExceptButtonMarginCoverTop), bookCoverParams.rightMargin, bookCoverParams.bottomMargin);
                bookCover.setLayoutParams(bookCoverParams);
            }
            if(bookButtonParams != null) {
                bookButtonParams.setMargins(bookButtonParams.leftMargin, view.getResources().getDimensionPixelSize(R.dimen.cShelfItemButtonMarginButtonTop), bookButtonParams.rightMargin, bookButtonParams.bottomMargin);
                bookButton.setLayoutParams(bookButtonParams);
                // setHeight and setWidth fix the button size in pixels, taken from dimension
                // resources.
                bookButton.setHeight(view.getResources().getDimensionPixelSize(R.dimen.cShelfItemButtonButtonHeight));
                bookButton.setWidth(view.getResources().getDimensionPixelSize(R.dimen.cShelfItemButtonButtonWidth));
            }
            containerParams.width = info.getAvailableWidth();
            int listHeight = info.getAvailableHeight();
            // Unlike layoutItemView, this compares the available height with the with-button
            // minimum, so the 30% offset is computed from that larger base.
            int viewMinHeight = view.getResources().getDimensionPixelSize(R.dimen.cShelfItemButtonHeightMin);
            if(viewMinHeight < listHeight) {
                if(bookFileSizeParams != null) {
                    float mergin = ((listHeight - viewMinHeight) * SHELF_TOP_OFFSET_RATE);
                    bookFileSizeParams.setMargins(bookFileSizeParams.leftMargin, (int)mergin, bookFileSizeParams.rightMargin, bookFileSizeParams.bottomMargin);
                    bookFileSize.setLayoutParams(bookFileSizeParams);
                }
                containerParams.height = (int)(listHeight * SHELF_HEIGHT_TO_USE_RATE);
            } else {
                int viewPaddingTop = view.getResources().getDimensionPixelSize(R.dimen.cShelfItemExceptButtonPaddingTop);
                int viewPaddingBottom = view.getResources().getDimensionPixelSize(R.dimen.cShelfItemExceptButtonPaddingBottom);
                if(bookFileSizeParams != null) {
                    bookFileSizeParams.setMargins(bookFileSizeParams.leftMargin, viewPaddingTop, bookFileSizeParams.rightMargin, bookFileSizeParams.bottomMargin);
                    bookFileSize.setLayoutParams(bookFileSizeParams);
                }
                // Worked example: with-button minimum 300 and paddings 10 and 12 give a container
                // height of 322.
                containerParams.height = (int)((viewMinHeight + viewPaddingTop + viewPaddingBottom) * SHELF_HEIGHT_TO_USE_RATE);
            }

            containerView.setLayoutParams(containerParams);
        }
    }

    /**
     * Works like String.trim, removing leading and trailing chars at or below U+0020, but also
     * removes the ideographic space U+3000. It returns the same instance when nothing is removed
     * and an empty string when every char is whitespace; a null value throws.
     */
    public static String trimWhitespace(String value) {
        int len = value.length();
        int st = 0;
        char[] val = value.toCharArray();

        // Worked example: U+3000, space, 'a', 'b', space, tab gives st = 2, then len drops from 6
        // to 4, and the result is "ab".
        while ((st < len) && (val[st] <= 0x20 || val[st] == 0x3000)) {
            st++;
        }
        // The st < len guard stops the tail scan once the front scan has consumed the whole
        // string.
        while ((st < len) && (val[len - 1] <= 0x20 || val[len - 1] == 0x3000)) {
            len--;
        }
        return (st > 0 || len < value.length()) ? value.substring(st, len) : value;
    }

    /**
     * Cancels each id DownloadManager lists, starting from the end of the list. The first
     * exception ends the loop, so ids nearer the front stay uncancelled; the exception is only
     * logged.
     */
    public static void cancelListedItems() {
        try {
            ArrayList<String> ids = DownloadManager.getInstance().getAllIds();
            String id;
            // A null or empty id list does nothing.
            if (ids != null && ids.size() > 0) {
                for (int i = ids.size() - 1; i >= 0; i--) {
                    id = ids.get(i);
                    DownloadManager.getInstance().cancelDownload(id);
                }
            }
        } catch (DownloadException2 e) {
            LogUtil2.logExceptionDetail(e);
        } catch (DatabaseException e) {
            LogUtil2.logExceptionDetail(e);
        } catch (ShelfException e) {
            LogUtil2.logExceptionDetail(e);
        }
    }

    /**
     * Returns 0 when the entry may be opened and 2 when it may not; a dialog is shown where
     * needed. On success, if the current page is the home shelf, the entry is handed to the
     * activity as its downloading model.
     */
    public static int checkOpenContent(DownloadEntry entry, Context context) {
        final String contentId = entry.getContentId();

        // Because of short-circuit evaluation, limited entries skip checkAccountRequired and never
        // get its warning dialog. Non-limited entries that fail the account check stop here,
        // before the time-limit check.
        if(!isLimitedStatus(entry.getRetryCount()) && !checkAccountRequired(context)) {
            return 2;
        }

        // The time limit is checked for every entry that passes the status and account step,
        // limited or not.
        TimeLimitChecker timeLimitChecker = new TimeLimitChecker(entry.getStartDate(), entry.getEndDate());
        if (timeLimitChecker.isTimeLimitExceeded()) {
            // Display error
            LogUtil2.logTagged("ShelfUtil", "#### over time_limit");

            // Limited content gets a dialog with fixed message resources. Other expired content
            // gets an HTML dialog whose text includes the time-limit help URL. Both dialogs delete
            // the book when the user confirms.
            if(isLimitedStatus(entry.getRetryCount())) {
                new WhiteListMessageDialog(context, R.string.ws_msg_error, R.string.ws_msg_content_limited_title, R.string.r_msg_button_yes, R.string.r_msg_button_no,
                        new ExpiredContentClickListener(context, contentId), null);
            } else {
                new HtmlMessageDialog(context, R.string.ws_msg_error, ShelfUtil.getTimeLimitMessage(context),
                        R.string.r_msg_button_yes, R.string.r_msg_button_no, new ExpiredContentClickListener(context, contentId), null, true);
            }

            return 2;
        }

        // This cast throws if the context is not a BSFragmentActivity; it runs only on the success
        // path.
        BSFragmentActivity act = (BSFragmentActivity)context;
        BaseShelfFragment fg = act.getCurrentPageFragment();
        if (fg != null && fg instanceof ShelfHomeFragment) {
            act.setDownloadingModel(entry);
        }

        return 0;
    }

    // Returns 0 if valid, 1 empty, 2 too long, 3 name already used, 4 prohibited word.
    public static int validateName(Context context, String name, ShelfInfo shelfInfo, StringBuilder error_message) {
        // trim
        String nameTrim = trimWhitespace(name);

        // Checks run in a fixed order, so a name that fails several gets the first code: empty,
        // too long, prohibited word, existing title, reserved title. Only the emptiness check uses
        // the trimmed name; the later checks use the raw name, so " abc" and "abc" differ. A
        // message is appended only when error_message is non-null.
        if (name.length() <= 0 || nameTrim.length() <= 0) {
            if(error_message!=null) {
                error_message.append(context.getString(R.string.shelf_text_notfound_shelf_name).toCharArray());
            }
            return 1;
        }

        if(name.length() > MAX_SHELF_TITLE_LENGTH){
            if(error_message!=null) {
                error_message.append(context.getString(R.string.shelf_msg_error_rename_too_long));
            }
            return 2;
        }

        if(containsProhibitedWord(context, name)){
            if(error_message!=null) {
                error_message.append(buildProhibitedWordsMessage(context));
            }
            return 4;
        }

        // A database error is only logged. shelfList then stays null, the duplicate loop is
        // skipped, and the name can still pass.
        ArrayList<Shelf> shelfList = null;
        try {
            shelfList = BookShelfDao.getInstance().getAllShelves();
        } catch (DatabaseException e) {
            LogUtil2.logExceptionDetail(e);
        }

        if (shelfList != null) {
            for (int i = 0; i < shelfList.size(); i++) {
                String title = shelfList.get(i).getTitle();
                // The match is exact and case-sensitive against each stored title; a null title
                // never matches, because name is the receiver.
                if (name.equals(title)) {
                    if(error_message!=null) {
                        error_message.append(String.format(context.getString(R.string.ws_msg_exist_shelf_name), name));
                    }
                    return 3;
                }
            }
        }

        // The home recommend title from resources is also rejected, with the same code 3 and the
        // same message as a duplicate.
        if (name.equals(context.getString(R.string.home_shelf_recommend_title))) {
            if(error_message!=null) {
                error_message.append(String.format(context.getString(R.string.ws_msg_exist_shelf_name), name));
            }
            return 3;
        }

        return 0;
    }

    /**
     * Returns true as soon as any entry of the prohibited-words array occurs anywhere in the name
     * as a substring; an empty array gives false.
     */
    public static boolean containsProhibitedWord(Context context, String name) {
        String[] prohibit_words = context.getResources().getStringArray(R.array.shelf_prohibit_words);

        boolean isContains = false;

        for (int i=0; i < prohibit_words.length; i++) {
            if (name.contains(prohibit_words[i])) {
                isContains = true;
                break;
            }
        }

        return isContains;
    }

    /**
     * Returns 2 when the entry must not be downloaded and 0 otherwise. The offline-limit state is
     * read on every call, even when the time limit decides.
     */
    public static int checkDownloadAvailable(DownloadEntry entry, Context context) {
        int downloadStatus = 0;

        LastMemberCheck lastMemberCheck = new LastMemberCheck();
        boolean offlineLimitExceeded = lastMemberCheck.isOfflineLimitExceeded();

        // A completed entry is blocked when the offline limit is exceeded and either its retry
        // count differs from the sample shelf id or it has a download date. Every other entry goes
        // to the time-limit check. Example: a completed entry with a download date returns 2 while
        // offline is exceeded, even if its dates are still valid.
        if ((entry.getStatus() == DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_COMPLETE)
                && ((ShelfInfo.getInstance().getSampleShelfId() != entry.getRetryCount() && offlineLimitExceeded)
                || (entry.getDownloadDate() != null && offlineLimitExceeded))) {
            downloadStatus = 2;
        } else {
            TimeLimitChecker timeLimitChecker = new TimeLimitChecker(entry.getStartDate(), entry.getEndDate());
            if (timeLimitChecker.isTimeLimitExceeded()) {
                // Display error
                downloadStatus = 2;
            } else {
                BSFragmentActivity act = (BSFragmentActivity)context;
                BaseShelfFragment fg = act.getCurrentPageFragment();
                if (fg != null && fg instanceof ShelfHomeFragment) {
                }
            }
        }
        return downloadStatus;
    }

    /**
     * Same reverse walk as cancelListedItems, but deletes each listed download; the first
     * exception ends the walk and is only logged.
     */
    public static void deleteListedItems() {
        try {
            ArrayList<String> ids = DownloadManager.getInstance().getAllIds();
            String id;
            if (ids != null && ids.size() > 0) {
                for (int i = ids.size() - 1; i >= 0; i--) {
                    id = ids.get(i);
                    DownloadManager.getInstance().deleteDownload(id);
                }
            }
        } catch (DownloadException2 e) {
            LogUtil2.logExceptionDetail(e);
        } catch (DatabaseException e) {
            LogUtil2.logExceptionDetail(e);
        } catch (ShelfException e) {
            LogUtil2.logExceptionDetail(e);
        }
    }

    /**
     * サイズが使用率におさまっているか判定
     */
    public static boolean hasEnoughExternalDisk(long downloadSize) {
        long externalTotalBytes = StorageUtils.getExternalTotalBytes();
        long externalFreeBytes = StorageUtils.getExternalAvailableBytes();
        // Used space is derived as total minus available bytes.
        long externalUsedBytes = externalTotalBytes - externalFreeBytes;
        long externalEnableToUseBytes = (long)(externalTotalBytes * MAX_USE_RATE);

        LogUtil2.logTagged("ShelfUtil", "### External disk");
        LogUtil2.logTagged("ShelfUtil", "\tSize\tEnableToUse\tUsed\tFree");
        LogUtil2.logTagged("ShelfUtil", "\t" + externalTotalBytes + "\t" + externalEnableToUseBytes + "\t" + externalUsedBytes + "\t" + externalFreeBytes);
        LogUtil2.logTagged("ShelfUtil", "\tDownload size: " + downloadSize);

        // Passes when used bytes plus twice the download stay within the usable limit. Example:
        // total 64 GB and free 10 GB give used 54 GB; a 4 GB download adds 8 GB for 62 GB, which
        // fits within 64 GB.
        if(externalUsedBytes + (downloadSize * ShelfUtil.DOWNLOAD_SIZE_RATE) > externalEnableToUseBytes) {
            return false;
        } else
            return true;
    }

    /**
     * Check for a download already under way: instead of doubling, it adds the full download size
     * plus the part not yet written (downloadSize - fileSize). Example: used 54 GB, download 4 GB
     * and 3 GB written need 54 + 4 + 1 = 59 GB within the limit. A fileSize larger than
     * downloadSize lowers the requirement.
     */
    public static boolean hasEnoughExternalDiskForDownload(long downloadSize, long fileSize) {
        long externalTotalBytes = StorageUtils.getExternalTotalBytes();
        long externalFreeBytes = StorageUtils.getExternalAvailableBytes();
        long externalUsedBytes = externalTotalBytes - externalFreeBytes;
        long externalEnableToUseBytes = (long)(externalTotalBytes * MAX_USE_RATE);

        LogUtil2.logTagged("ShelfUtil", "### External disk");
        LogUtil2.logTagged("ShelfUtil", "\tSize\tEnableToUse\tUsed\tFree");
        LogUtil2.logTagged("ShelfUtil", "\t" + externalTotalBytes + "\t" + externalEnableToUseBytes + "\t" + externalUsedBytes + "\t" + externalFreeBytes);
        LogUtil2.logTagged("ShelfUtil", "\tDownload size: " + downloadSize);
        LogUtil2.logTagged("ShelfUtil", "\tDownloading File size: " + fileSize);

        if(externalUsedBytes + (downloadSize + (downloadSize - fileSize)) > externalEnableToUseBytes) {
            return false;
        } else
            return true;
    }

    /**
     * Same rule as hasEnoughExternalDisk, applied to the data partition figures from StorageUtils.
     */
    public static boolean hasEnoughInternalDisk(long downloadSize) {
        long internalTotalBytes = StorageUtils.getDataTotalBytes();
        long internalFreeBytes = StorageUtils.getDataAvailableBytes();
        long internalUsedBytes = internalTotalBytes - internalFreeBytes;
        long internalEnableToUseBytes = (long)(internalTotalBytes * MAX_USE_RATE);

        LogUtil2.logTagged("ShelfUtil", "### Internal disk");
        LogUtil2.logTagged("ShelfUtil", "\tSize\tEnableToUse\tUsed\tFree");
        LogUtil2.logTagged("ShelfUtil", "\t" + internalTotalBytes + "\t" + internalEnableToUseBytes + "\t" + internalUsedBytes + "\t" + internalFreeBytes);
        LogUtil2.logTagged("ShelfUtil", "\tDownload size: " + downloadSize);

        if(internalUsedBytes + (downloadSize * ShelfUtil.DOWNLOAD_SIZE_RATE) > internalEnableToUseBytes) {
            return false;
        } else
            return true;
    }

    /**
     * Same rule as hasEnoughExternalDiskForDownload, applied to the data partition figures.
     */
    public static boolean hasEnoughInternalDiskForDownload(long downloadSize, long fileSize) {
        long internalTotalBytes = StorageUtils.getDataTotalBytes();
        long internalFreeBytes = StorageUtils.getDataAvailableBytes();
        long internalUsedBytes = internalTotalBytes - internalFreeBytes;
        long internalEnableToUseBytes = (long)(internalTotalBytes * MAX_USE_RATE);

        LogUtil2.logTagged("ShelfUtil", "### Internal disk");
        LogUtil2.logTagged("ShelfUtil", "\tSize\tEnableToUse\tUsed\tFree");
        LogUtil2.logTagged("ShelfUtil", "\t" + internalTotalBytes + "\t" + internalEnableToUseBytes + "\t" + internalUsedBytes + "\t" + internalFreeBytes);
        LogUtil2.logTagged("ShelfUtil", "\tDownload size: " + downloadSize);
        LogUtil2.logTagged("ShelfUtil", "\tDownloading File size: " + fileSize);

        if(internalUsedBytes + (downloadSize + (downloadSize - fileSize)) > internalEnableToUseBytes) {
            return false;
        } else
            return true;
    }

    /** 認証エラーメッセージ作成 */
    public static String getAuthErrorMessage(Context context, String errorCode) {
        // Fills the io-error string with the error code and a help URL. The URL is built from the
        // bundle's protocol and profileDeviceURL values and the configured server host, then "?",
        // the URLBlrAndr value and the auth-error path. Each bundle value is trimmed, and a
        // missing key throws MissingResourceException.
        return context.getString(R.string.r_dialog_io_error, errorCode, WebViewUtil.getBLSiteFixURL(resourceBundle.getString("protocolHttps").trim(), resourceBundle.getString("profileDeviceURL").trim(), ServerConfig.getInstance().getServerHost().trim()) + "?" + resourceBundle.getString("URLBlrAndr").trim() + AUTH_ERROR_HELP);
    }

    /**
     * int化したShelfCategoryを返す。
     */
    public static DownloadManager.ShelfCategory toShelfType(int shelfType) {
        // Matches the value against each constant's ordinal, so stored ints follow the enum's
        // declaration order, and reordering the constants changes what stored values mean. Any
        // unmatched value, such as -1, falls back to SHELF.
        if (shelfType == DownloadManager.ShelfCategory.SHELF.ordinal()) {
            return DownloadManager.ShelfCategory.SHELF;
        } else if (shelfType == DownloadManager.ShelfCategory.SUBSHELF.ordinal()) {
            return DownloadManager.ShelfCategory.SUBSHELF;
        } else if (shelfType == DownloadManager.ShelfCategory.HOME_RECENT.ordinal()) {
            return DownloadManager.ShelfCategory.HOME_RECENT;
        } else if (shelfType == DownloadManager.ShelfCategory.HOME_RECENT_ADD.ordinal()) {
            return DownloadManager.ShelfCategory.HOME_RECENT_ADD;
        } else if (shelfType == DownloadManager.ShelfCategory.HOME_RECOMMEND.ordinal()) {
            return DownloadManager.ShelfCategory.HOME_RECOMMEND;
        }
        return DownloadManager.ShelfCategory.SHELF;
    }


    /**
     * Joins all prohibited words with no separator into the prohibit-words message. An entry that
     * is a lone tab is replaced by a readable label, because a raw tab would not be visible.
     */
    private static String buildProhibitedWordsMessage(Context context) {
        StringBuilder prohibitedWords= new StringBuilder();

        String[] prohibit_words = context.getResources().getStringArray(R.array.shelf_prohibit_words);
        for (int i=0 ; i < prohibit_words.length; i++) {
            String word = prohibit_words[i];
            if (word.equals("\t")) {
                word = context.getString(R.string.ws_msg_error_shelf_name_tab);
            }
            prohibitedWords.append(word);
        }

        return String.format(context.getString(R.string.r_msg_prohibit_words), new String(prohibitedWords));
    }

    /**
     * Builds the time-limit help URL from bundle values and puts it into the time-limit message;
     * checkOpenContent uses the result as HTML dialog text.
     */
    public static String getTimeLimitMessage(Context context){
        String timeLimitsURL = WebViewUtil.getBLSiteFixURL(resourceBundle.getString("protocolHttps").trim(), resourceBundle.getString("timeLimitsURL").trim(), resourceBundle.getString("helpDomain").trim());
        return  context.getString(R.string.r_msg_time_limit1,timeLimitsURL);
    }

    /**
     * Uses the largest binary unit whose whole count is above zero. Gigabytes get two decimals in
     * the default locale's format; megabytes and kilobytes are truncated to whole numbers.
     * Anything under 1024 bytes, including 0 and negative values, shows as "1 KB". Example:
     * 1,610,612,736 bytes gives "1.50 GB", and 1,572,864 bytes gives "1 MB".
     */
    public static String formatFileSize(long fileSize) {
        String formated_filesize = "";

        final double GB = Math.pow(1024, 3);
        if (fileSize / (long) GB > 0) {
            double value = fileSize / GB;
            formated_filesize = String.format("%.2f GB", value);
        } else {
            final double MB = Math.pow(1024, 2);
            if (fileSize / (long) MB > 0) {
                double value = fileSize / MB;
                formated_filesize = (long) value + " MB";
            } else {
                final double KB = Math.pow(1024, 1);
                if (fileSize / (long) KB > 0) {
                    double value = fileSize / KB;
                    formated_filesize = (long) value + " KB";
                } else {
                    formated_filesize = "1 KB";
                }
            }
        }
        return formated_filesize;
    }

    /**
     * Asks MainApplication whether the named activity is tracked. It returns true when the
     * activity is null, when its application is another type, or when the lookup throws.
     */
    public static boolean isFeatureEnabled(Activity activity, String activityName) {
        boolean isEnabled = true;

        try{
            if(activity == null || !(activity.getApplication() instanceof MainApplication)) {
                return isEnabled;
            }

            MainApplication app = (MainApplication)activity.getApplication();
            isEnabled = app.isActivityTracked(activityName);

        }catch(Exception e){

        }
        return isEnabled;
    }

    /**
     * True when any process of foreground importance lists this package. A null context, a null
     * process list or any other exception gives false.
     */
    public static boolean isAppInForeground(Context context) {
        boolean isInForeground = false;
        if(context == null) {
            return isInForeground;
        }

        try{
            ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
                    for(String proc : process.pkgList){
                        if(proc.equals(context.getPackageName())){
                            isInForeground = true;
                        }
                    }
                }
            }
        }catch  (Exception e){

        }
        return isInForeground;
    }

    /**
     * True only while the latest account warning from checkAccountRequired is still on screen;
     * false after the destroy callback has cleared it.
     */
    public static boolean isWarningDialogShown() {
        boolean isShown = false;
        if(warningDialog != null){
            isShown = warningDialog.isShowing();
        }
        return isShown;
    }

    /**
     * Returns false and shows an error dialog when the account status is CORRECT_ACCOUNT and the
     * offline limit has been exceeded; otherwise returns true with no UI. checkOpenContent
     * continues only on true.
     */
    public static boolean checkAccountRequired(Context context) {
        if (AccountManager.getInstance().getAccountStatus() == AccountManager.AccountStatus.CORRECT_ACCOUNT
                && new LastMemberCheck().isOfflineLimitExceeded()
                ) {
            String msg = context.getString(R.string.r_msg_member_kbn_fail);

            // The dialog is stored in warningDialog so that isWarningDialogShown can query it
            // later.
            warningDialog = new ErrorDialog(context, 2131886318, msg, R.string.r_msg_button_yes, null);
            // Only an Activity context gets the destroy hook; with any other context,
            // warningDialog keeps its reference until a later warning replaces it.
            if (context instanceof Activity) {
                clearWarningDialogOnDestroy((Activity) context, warningDialog);
            }
            return false;
        }

        return true;
    }

    /**
     * Registers an application lifecycle callback that runs once. When this activity is destroyed,
     * it drops the static dialog reference and unregisters itself. The identity check leaves a
     * newer dialog from a later call in place.
     */
    private static void clearWarningDialogOnDestroy(final Activity activity, final ErrorDialog dialog) {
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {
                if (a == activity) {
                    if (warningDialog == dialog) {
                        warningDialog = null;
                    }
                    a.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }
        });
    }

    /**
     * マルチウィンドウモード判定
     */
    public static boolean isInMultiWindow(Activity activity) {
        // A null activity counts as not being in multi-window mode.
        if (activity == null) {
            return false;
        }
        return activity.isInMultiWindowMode();
    }

    /**
     * The retry count is read here as a status code, and codes 2, 3 and 6 count as limited.
     */
    public static boolean isLimitedStatus(int status) {
        return status == 2 || status == 3
                || status == 6;
    }

    /**
     * True for the free-read history, recommended list and downloaded books fragments; null gives
     * false.
     */
    public static boolean isShelfFragment(Fragment fragment) {
        return fragment instanceof FreeReadBookHistoryFragment
                || fragment instanceof RecommendedBookListFragment
                || fragment instanceof DownloadedBooksFragment;
    }

    /**
     * Same set as isShelfFragment plus SearchFragment; ExpiredContentClickListener uses it to
     * decide whether the activity finishes.
     */
    public static boolean isShelfOrSubShelfFragment(Fragment fragment) {
        return fragment instanceof SearchFragment
                || fragment instanceof FreeReadBookHistoryFragment
                || fragment instanceof RecommendedBookListFragment
                || fragment instanceof DownloadedBooksFragment;
    }

    // Returns 1 if the activity is on top of its task, 2 if another package is on top, otherwise 0.
    public static int isTopInTask(Activity activity) {
        // Starts at 0, which is also what a null activity or an empty task list returns.
        int result = 0;

        if(activity == null){
            return result;
        }

        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the single top task is requested; current Android lists only the caller's own tasks
        // here.
        List<ActivityManager.RunningTaskInfo> task = activityManager.getRunningTasks(1);

        if (task == null || task.size() <= 0) {
            return result;
        }

        ActivityManager.RunningTaskInfo taskInfo = task.get(0);
        // A missing top activity is reported to Crashlytics and treated as not on top.
        if (taskInfo == null || taskInfo.topActivity == null) {
            FirebaseCrashlytics.getInstance().recordException(new AppException("[task] or [task.topActivity] was null in [isTopInTask] method. So it may behave differently than normal. [Ex.] Viewer do not open."));
            return result;
        }

        // When this package owns the top activity, MainApplication's current activity decides. If
        // that lookup throws NullPointerException, the top activity's class name is compared with
        // this activity's class instead.
        if (activity.getPackageName().equals(taskInfo.topActivity.getPackageName())) {
            try{
                MainApplication mainApp = (MainApplication)activity.getApplication();
                result = MainApplication.getCurrentActivity().equals(activity) ? 1 : 0;
            } catch(NullPointerException e) {
                result = taskInfo.topActivity.getClassName().equals(activity.getClass().getName()) ? 1 : 0;
            }
        } else {
            // Another package on top gives 2, which is kept separate from 0.
            result = 2;
        }

        return result;
    }

    /**
     * Relaunches the splash screen as a launcher intent with CLEAR_TOP, clears the stored launch
     * URI before starting it, then finishes this activity with no transition animation. A null
     * activity does nothing.
     */
    public static void restartToSplash(Activity activity) {
        if(activity == null) {
            return;
        }

        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(activity, SplashActivity.class);
        MainProcessActivity.clearLaunchUri();
        activity.startActivity(intent);

        // 切り替え時のアニメーション効果を無効にする
        activity.overridePendingTransition(0, 0);
        // The pending transition override above applies to this launch because it runs right after
        // startActivity.
        activity.finish();

    }

    /**
     * Shows the label only when force is true; INVISIBLE keeps its space otherwise. The text
     * depends on the download state. A normal entry shows "0 KB" when its enabled flag is "0", or
     * else its started-at value through formatFileSize. A completed entry prefers fileSize and
     * falls back to total bytes. Any other state uses total bytes. A negative value leaves the
     * previous text in place.
     */
    public static void bindFileSizeText(TextView bookFileSize, BookEntry book, boolean force) {
        if (bookFileSize != null) {
            bookFileSize.setVisibility(force ? View.VISIBLE : View.INVISIBLE);
            if(force && book != null){
                if (book.getDownloadState() == DownloadEntry.DownloadStatus.STATUS_NORMAL) {
                    if(book.getEnabledFlag().equals("0")){
                        bookFileSize.setText(new String("0 KB"));
                    } else if (book.getStartedAt() >= 0) {
                        String fileSize = ShelfUtil.formatFileSize(book.getStartedAt());
                        bookFileSize.setText(fileSize);
                    }
                } else if (book.getDownloadState() == DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_COMPLETE) {
                    if (book.getFileSize() != null && book.getFileSize() >= 0) {
                        String filesize = ShelfUtil.formatFileSize(book.getFileSize());
                        bookFileSize.setText(filesize);
                    } else if (book.getTotalBytes() >= 0) {
                        String filesize = ShelfUtil.formatFileSize(book.getTotalBytes());
                        bookFileSize.setText(filesize);
                    }
                } else if (book.getTotalBytes() >= 0) {
                    String filesize = ShelfUtil.formatFileSize(book.getTotalBytes());
                    bookFileSize.setText(filesize);
                }
            }
        }
    }

}
