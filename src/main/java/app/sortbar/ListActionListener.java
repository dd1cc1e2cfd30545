/*
 * Callback contract for a selectable list bar: selected, deselected and released events, plus a
 * filter call carrying a raw list.
 */
package app.sortbar;

import java.util.ArrayList;

public interface ListActionListener {
    void onDeselected(SortBarController2 sortBarController2);

    void onFilter(SortBarController2 sortBarController2, ArrayList arrayList);

    void onReleased(SortBarController2 sortBarController2);

    void onSelected(SortBarController2 sortBarController2);
}
