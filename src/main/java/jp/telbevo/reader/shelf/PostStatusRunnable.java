/*
 * Runs on the handler's thread and hands one LoadBooksTask's shelf ids, books, total size,
 * per-book sizes and storage mode to the activity's saveContentsTo.
 */
package jp.telbevo.reader.shelf;

import app.preference.ShelfDetailPreference;

class PostStatusRunnable implements Runnable {
        final LoadBooksTask loader;
        final ShelfDetailPreference.StorageMode storageMode;
        PostStatusRunnable(final LoadBooksTask loader, final ShelfDetailPreference.StorageMode storageMode) {
            this.loader = loader;
            this.storageMode = storageMode;
        }
        @Override
        public void run() {
            this.loader.fragment.activity.saveContentsTo(loader.shelfIds, loader.books, loader.size, loader.sizes, storageMode);
        }
    }
