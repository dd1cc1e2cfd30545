/*
 * Reads every book on the fragment's current shelf in the background and records, per book, the
 * shelf id and the downloaded size on the chosen storage. It then posts PostStatusRunnable through
 * the handler so the activity receives the results. The three lists are filled in step, index i of
 * each describing the same book.
 */
package jp.telbevo.reader.shelf;

import app.exception.DatabaseException;
import app.model.DownloadEntry;
import app.preference.ShelfDetailPreference;
import app.shelf.BookShelfDao;
import app.util.LogUtil2;
import jp.telbevo.reader.control.helper.LocalFileManager;

import android.os.Handler;

import java.util.ArrayList;
import java.util.ListIterator;

class LoadBooksTask implements Runnable {
        final DefaultShelfFragment fragment;
        final ArrayList books;
        final ArrayList shelfIds;
        final ArrayList sizes;
        final Handler handler;
        final long size;
        LoadBooksTask(final DefaultShelfFragment fragment, final ArrayList books, final ArrayList shelfIds, final ArrayList sizes, final Handler handler, final long size) {
            this.fragment = fragment;
            this.books = books;
            this.shelfIds = shelfIds;
            this.sizes = sizes;
            this.handler = handler;
            this.size = size;
        }
        @Override
        public void run() {
            // List view uses the fragment's chosen order. Grid view always uses the user-setting
            // order, matching the size computed in showDownloadConfirm.
            BookShelfDao.SortOrder sortOrder= BookShelfDao.SortOrder.ORDER_BY_USER_SETTING;
            try {
                // The list is cleared first, so a reused task does not append to old results.
                books.clear();
                books.addAll(BookShelfDao.getInstance().loadBookList(fragment.currentShelf, (fragment.activity.getViewMode() == BSFragmentActivity.ShelfViewMode.SHELF_VIEW_MODE_LIST) ? fragment.getSortOrder() : sortOrder,
                        new ShelfSortSettings().getSortIndex(fragment.activity)));
                // An empty shelf posts nothing, so saveContentsTo is never called for it.
                if (!books.isEmpty()) {
                    ListIterator it = books.listIterator();
                    ShelfDetailPreference pref = ShelfDetailPreference.getInstance();
                    pref.load(fragment.activity);
                    ShelfDetailPreference.StorageMode mode = pref.getStorage();
                    switch (mode) {
                    case USER:
                        while (it.hasNext()) {
                            DownloadEntry item = (DownloadEntry) it.next();
                                shelfIds.add(fragment.currentShelf);
                            // Books in STATUS_NORMAL count as 0 bytes. For others, the file size
                            // is read from external storage in USER mode and from internal storage
                            // otherwise.
                            if (item.getDownloadState() != DownloadEntry.DownloadStatus.STATUS_NORMAL) {
                                sizes.add(LocalFileManager
                                        .getInstance(fragment.activity).getExternalFileSize(item));
                            } else {
                                sizes.add(0L);
                            }
                        }
                        break;
                    default:
                        while (it.hasNext()) {
                            DownloadEntry item = (DownloadEntry) it.next();
                                shelfIds.add(fragment.currentShelf);
                            if (item.getDownloadState() != DownloadEntry.DownloadStatus.STATUS_NORMAL) {
                                sizes.add(LocalFileManager
                                        .getInstance(fragment.activity).getInternalFileSize(item));
                            } else {
                                sizes.add(0L);
                            }
                        }
                        break;
                    }
                    // The mode is passed along so the receiver knows which storage the sizes refer
                    // to.
                    handler.post(new PostStatusRunnable(this, mode));
                }
            } catch (DatabaseException e) {
                LogUtil2.logExceptionDetail(e);
            }catch (NullPointerException e) {
                LogUtil2.logExceptionDetail(e);
            }
        }
    }
