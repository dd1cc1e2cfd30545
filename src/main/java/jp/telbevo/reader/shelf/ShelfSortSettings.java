/*
 * Reads the shelf detail preferences, reloading the shared preference singleton from the given
 * context before every read, and exposes them as a boolean flag and a numeric sort index.
 */
package jp.telbevo.reader.shelf;

import android.content.Context;

import app.preference.ShelfDetailPreference;

public class ShelfSortSettings {
    private ShelfDetailPreference.SortOrder getSortOrder(Context context) {
        ShelfDetailPreference pref = ShelfDetailPreference.getInstance();
        pref.load(context);

        return pref.getSortOrder();
    }

    public boolean isSortEnabled(Context context) {
        ShelfDetailPreference pref = ShelfDetailPreference.getInstance();
        pref.load(context);

        return pref.isAutoOpen();
    }

    /**
     * Maps ascending order to 0 and any other order to 1, reloading preferences through
     * getSortOrder on each call.
     */
    public int getSortIndex(Context context) {
        if (getSortOrder(context) == ShelfDetailPreference.SortOrder.ASCENDING) {
            return 0;
        } else {
            return 1;
        }
    }
}
