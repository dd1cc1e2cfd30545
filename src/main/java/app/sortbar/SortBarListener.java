/*
 * Callbacks from SortBarController: onStart2 when a run starts, then onSuccess with the name list,
 * onFailed or onCancel2.
 */
package app.sortbar;

import java.util.ArrayList;

public interface SortBarListener {
    void onCancel2(SortBarController sortBarController);

    void onFailed(SortBarController sortBarController);

    void onStart2(SortBarController sortBarController);

    void onSuccess(SortBarController sortBarController, ArrayList arrayList);
}
