/*
 * Runs a bound Android service that keeps a stack of toast views keyed by string ids and drives it
 * through the ICustomToastService binder. Each binder call posts its work to a Handler on the main
 * looper, so the static collections are changed on that thread in posting order. toastMap holds
 * the views, orderedIds their order with the newest last, and persistentIds the ids made by
 * showDuration. After most changes updateVisibility lets only the newest toast show. Any exception
 * inside a task tears down every toast through releaseResources, and initCollections recreates
 * empty collections for the next task.
 */
package jp.telbevo.reader.toast;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import jp.telbevo.reader.service.toast.ICustomToastService;

import app.toast.ToastManager;

public class CustomToastService extends Service {
    /**
     * Ids in the order they were added; the last entry is the only toast updateVisibility may
     * show.
     */
    private static ArrayList orderedIds;
    /**
     * Ids created by showDuration; the newest of these stays visible even while showProcessing is
     * false.
     */
    private static ArrayList persistentIds;
    private static HashMap toastMap;
    /**
     * Process-wide counter appended to showDuration ids.
     */
    private static final AtomicLong toastSequence = new AtomicLong();
    /**
     * Each binder method returns before its work runs, because the work is only posted to the
     * handler.
     */
    private ICustomToastService.Stub binder = new ICustomToastService.Stub() {
        @Override
        public void forceHide() {
            CustomToastService.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses and drops every toast, whatever its id.
                    CustomToastService.this.releaseResources();
                }
            });
        }

        @Override
        public void hide(final String str) {
            CustomToastService.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    CustomToastService.this.initCollections();
                    try {
                        // An unknown id changes nothing here, but visibility is still recomputed.
                        // Removing a known toast turns showProcessing back on, so the toast now
                        // newest can appear even if processing toasts were hidden.
                        if (CustomToastService.toastMap.get(str) != null) {
                            ((ToastView) CustomToastService.toastMap.get(str)).dismiss();
                            CustomToastService.toastMap.remove(str);
                            CustomToastService.orderedIds.remove(str);
                            if (CustomToastService.persistentIds.contains(str)) {
                                CustomToastService.persistentIds.remove(str);
                            }
                            CustomToastService.this.showProcessing = true;
                        }
                        CustomToastService.this.updateVisibility();
                        // Once the last toast is gone the collections are released; the next task
                        // rebuilds them in initCollections.
                        if (CustomToastService.toastMap.size() == 0) {
                            CustomToastService.this.releaseResources();
                        }
                    } catch (Exception e) {
                        CustomToastService.this.releaseResources();
                    }
                }
            });
        }

        @Override
        public void hideProcessingToast() {
            CustomToastService.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    CustomToastService.this.initCollections();
                    try {
                        // Hides the newest toast unless it came from showDuration; older toasts
                        // are already hidden by updateVisibility.
                        CustomToastService.this.showProcessing = false;
                        CustomToastService.this.updateVisibility();
                    } catch (Exception e) {
                        CustomToastService.this.releaseResources();
                    }
                }
            });
        }

        @Override
        public void refreshHeightToast() {
            CustomToastService.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    CustomToastService.this.initCollections();
                    try {
                        int size = CustomToastService.orderedIds.size();
                        // Re-shows every toast in order without calling updateVisibility. Owned
                        // views get a new Toast through showWithDuration(4000), which ToastView
                        // treats as a short toast because only 1 selects long. Other views are
                        // just made VISIBLE.
                        for (int i = 0; i < size; i++) {
                            String str = (String) CustomToastService.orderedIds.get(i);
                            ToastView toastView = (ToastView) CustomToastService.toastMap.get(str);
                            if (toastView != null) {
                                if (toastView.isOwnsView()) {
                                    toastView.showWithDuration(4000);
                                } else {
                                    toastView.show();
                                }
                            }
                        }
                    } catch (Exception e) {
                        CustomToastService.this.releaseResources();
                    }
                }
            });
        }

        @Override
        public void resumeAllShow() {
            CustomToastService.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    CustomToastService.this.initCollections();
                    try {
                        // Clears the suspend flag and makes every view VISIBLE; updateVisibility
                        // then hides all but the newest. An id with no map entry throws here and
                        // releases everything.
                        CustomToastService.this.suspended = false;
                        int size = CustomToastService.orderedIds.size();
                        for (int i = 0; i < size; i++) {
                            ((ToastView) CustomToastService.toastMap.get((String) CustomToastService.orderedIds.get(i))).setViewVisibility(View.VISIBLE);
                        }
                        CustomToastService.this.updateVisibility();
                    } catch (Exception e) {
                        CustomToastService.this.releaseResources();
                    }
                }
            });
        }

        @Override
        public void setSuspend(final boolean z) {
            CustomToastService.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    CustomToastService.this.initCollections();
                    try {
                        // Only sets the flag; views change at the next updateVisibility or
                        // suspendAllHide.
                        CustomToastService.this.suspended = z;
                    } catch (Exception e) {
                        CustomToastService.this.releaseResources();
                    }
                }
            });
        }

        @Override
        public void show(final String str, final String str2, final boolean z) {
            CustomToastService.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    CustomToastService.this.initCollections();
                    try {
                        // A repeated id or empty text is ignored. Null text throws on length() and
                        // releases every toast. The view is the layout ToastManager returns, not a
                        // newly inflated one.
                        if (!CustomToastService.toastMap.containsKey(str2) && str.length() > 0) {
                            ViewGroup n = ToastManager.getInstance().getToastLayout();
                            ToastView createWithView = ToastView.createWithView(CustomToastService.this.getApplicationContext(), str, CustomToastService.this.windowManager, z, n);
                            createWithView.show();
                            CustomToastService.toastMap.put(str2, createWithView);
                            CustomToastService.orderedIds.add(str2);
                            CustomToastService.this.updateVisibility();
                        }
                    } catch (Exception e) {
                        CustomToastService.this.releaseResources();
                    }
                }
            });
        }

        @Override
        public String showDuration(final String str, final boolean z, final int i) {
            // The id comes from the current millisecond plus a running counter, so two calls in
            // the same millisecond still get different ids.
            final String str2 = "MyToast" + System.currentTimeMillis() + "_" + CustomToastService.toastSequence.incrementAndGet();
            // The id is returned to the caller at once, before the posted task has built the
            // toast.
            CustomToastService.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    CustomToastService.this.initCollections();
                    try {
                        if (!CustomToastService.toastMap.containsKey(str2)) {
                            ToastView createInflated = ToastView.createInflated(CustomToastService.this, str, CustomToastService.this.windowManager, z);
                            // Example: i = 3000 shows the toast through showWithDuration(3000),
                            // and the delayed task below removes it 3000 ms later.
                            createInflated.showWithDuration(i);
                            CustomToastService.toastMap.put(str2, createInflated);
                            CustomToastService.persistentIds.add(str2);
                            CustomToastService.orderedIds.add(str2);
                            CustomToastService.this.updateVisibility();
                            CustomToastService.this.handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // By this point hide() or releaseResources may already
                                        // have removed the id, so the removal only runs if the
                                        // entry still exists.
                                        if (CustomToastService.toastMap.get(str2) != null) {
                                            ((ToastView) CustomToastService.toastMap.get(str2)).dismiss();
                                            CustomToastService.toastMap.remove(str2);
                                            CustomToastService.persistentIds.remove(str2);
                                            CustomToastService.orderedIds.remove(str2);
                                        }
                                        CustomToastService.this.updateVisibility();
                                        if (CustomToastService.toastMap.size() == 0) {
                                            CustomToastService.this.releaseResources();
                                        }
                                    } catch (Exception e) {
                                        CustomToastService.this.releaseResources();
                                    }
                                }
                            }, (long) i);
                        }
                    } catch (Exception e) {
                        CustomToastService.this.releaseResources();
                    }
                }
            });
            return str2;
        }

        @Override
        public void showProcessingToast() {
            CustomToastService.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    CustomToastService.this.initCollections();
                    try {
                        // Lets the newest toast show even when it did not come from showDuration,
                        // unless the service is suspended.
                        CustomToastService.this.showProcessing = true;
                        CustomToastService.this.updateVisibility();
                    } catch (Exception e) {
                        CustomToastService.this.releaseResources();
                    }
                }
            });
        }

        @Override
        public void suspendAllHide() {
            CustomToastService.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    CustomToastService.this.initCollections();
                    try {
                        // Hides every view directly. The suspended flag then keeps
                        // updateVisibility from showing the newest toast until resumeAllShow or
                        // setSuspend(false).
                        CustomToastService.this.suspended = true;
                        for (Map.Entry entry : (Set<Map.Entry>) CustomToastService.toastMap.entrySet()) {
                            ((ToastView) entry.getValue()).setViewVisibility(View.INVISIBLE);
                        }
                    } catch (Exception e) {
                        CustomToastService.this.releaseResources();
                    }
                }
            });
        }
    };
    /**
     * Created on the main looper in onCreate; every binder task and timed removal runs through it.
     */
    private Handler handler;
    /**
     * Starts true, so a new toast is visible until hideProcessingToast runs.
     */
    private boolean showProcessing = true;
    private boolean suspended;
    private WindowManager windowManager;

    /**
     * Needed because releaseResources sets the static collections to null; each posted binder task
     * calls this first so the lookups that follow do not hit null.
     */
    private void initCollections() {
        if (toastMap == null) {
            toastMap = new HashMap();
        }
        if (persistentIds == null) {
            persistentIds = new ArrayList();
        }
        if (orderedIds == null) {
            orderedIds = new ArrayList();
        }
    }

    /**
     * Dismisses each toast and ignores per-toast failures, so one bad view does not stop the rest.
     * Then it empties and nulls all three collections. It is safe to call when they are already
     * null.
     */
    private void releaseResources() {
        if (toastMap != null) {
            for (Map.Entry value : (Set<Map.Entry>) toastMap.entrySet()) {
                try {
                    ((ToastView) value.getValue()).dismiss();
                } catch (Exception e) {
                }
            }
            toastMap.clear();
            toastMap = null;
        }
        if (persistentIds != null) {
            persistentIds.clear();
            persistentIds = null;
        }
        if (orderedIds != null) {
            orderedIds.clear();
            orderedIds = null;
        }
    }

    // Only the newest toast may be visible; all older ones are hidden.
    private void updateVisibility() {
        // Expects orderedIds, toastMap and persistentIds to be non-null. An empty list leaves
        // everything unchanged.
        int size = orderedIds.size();
        for (int i = 0; i < size; i++) {
            String str = (String) orderedIds.get(i);
            ToastView toastView = (ToastView) toastMap.get(str);
            if (i == size - 1) {
                boolean contains = persistentIds.contains(str);
                // Example: orderedIds [a, b], b in persistentIds, showProcessing false, not
                // suspended gives a INVISIBLE and b VISIBLE; if b were not persistent both would
                // be INVISIBLE.
                if (this.suspended || (!this.showProcessing && !contains)) {
                    toastView.setViewVisibility(View.INVISIBLE);
                } else {
                    toastView.setViewVisibility(View.VISIBLE);
                }
            } else {
                toastView.setViewVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands out the binder only when the intent's action equals the interface's class name;
        // any other action gets null and no binding.
        if (ICustomToastService.class.getName().equals(intent.getAction())) {
            return this.binder;
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.windowManager = (WindowManager) getSystemService("window");
        this.handler = new Handler(getMainLooper());
        // The collections are static and may still hold views from an earlier service instance in
        // the same process, so they are dismissed before fresh empty ones replace them.
        releaseResources();
        toastMap = new HashMap();
        persistentIds = new ArrayList();
        orderedIds = new ArrayList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses every remaining toast so no view is left on screen once the service is gone.
        releaseResources();
    }
}
