/*
 * Keeps one process-wide client of the toast service and forwards toast requests to it. connect
 * binds through the application context, but the binder only arrives later in the connection
 * callback, which fills service. Every request first checks service, so before that callback,
 * after a disconnect or after the service process dies, it returns null or does nothing. Remote
 * failures are caught and treated the same way. Most of the remaining methods are aliases that
 * forward to show, hide or dismiss.
 */
package app.toast;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.ViewGroup;

import jp.telbevo.reader.service.toast.ICustomToastService;

/**
 * The app's toasts: the client of the toast service (jp.telbevo.reader.toast.CustomToastService,
 * bound with the action ICustomToastService's full name). Until the service is bound, calls do
 * nothing.
 */
public class ToastManager {
    private static final ToastManager INSTANCE = new ToastManager();

    private ICustomToastService service;
    /**
     * True once bindService has succeeded, even while service is still null; it keeps connect from
     * binding twice.
     */
    private boolean bound;
    /**
     * The context on which bindService succeeded; disconnect must unbind on this same context.
     */
    private Context boundContext;
    /** The view that the next tagged (processing) toast is put into; read by the service. */
    private ViewGroup toastLayout;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Only from this point do requests reach the service.
            service = ICustomToastService.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing bound lets the next connect bind again after the service process goes away;
            // boundContext is kept, so disconnect can still unbind it.
            service = null;
            bound = false;
        }
    };

    public static ToastManager getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized so two callers cannot both see bound as false and bind twice.
     */
    public synchronized void connect(Context context) {
        if (bound) {
            return;
        }
        // The application context is used when there is one, so the binding is not tied to the
        // calling component.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Intent intent = new Intent(ICustomToastService.class.getName());
        // Setting the package makes the intent explicit, which Android requires for binding a
        // service, and limits it to this app.
        intent.setPackage(appContext.getPackageName());
        // When bindService returns false, bound stays false and boundContext stays null, so a
        // later connect tries again.
        bound = appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        if (bound) {
            boundContext = appContext;
        }
    }

    /** Releases the binding, so the next connect binds anew (a new application's service). */
    public synchronized void disconnect() {
        if (boundContext != null) {
            boundContext.unbindService(connection);
            boundContext = null;
        }
        service = null;
        bound = false;
    }

    public void init(Context context) {
        connect(context);
    }

    public void ensureConnected(Context context) {
        connect(context);
    }

    public ViewGroup getToastLayout() {
        return toastLayout;
    }

    /**
     * Shows a message for duration milliseconds.
     *
     * @return the toast's id, for hide; null when the service is not bound
     */
    public String show(String message, boolean persistent, int duration) {
        if (service == null) {
            return null;
        }
        try {
            // The returned id is what hide takes; a remote failure also yields null, so callers
            // cannot tell it apart from an unbound service.
            return service.showDuration(message, persistent, duration);
        } catch (RemoteException e) {
            return null;
        }
    }

    public String showMessage(String message, boolean persistent, int duration) {
        return show(message, persistent, duration);
    }

    public String showToast(String message, boolean persistent, int duration) {
        return show(message, persistent, duration);
    }

    /** Shows the toasts again after pauseToasts. */
    public void show(String tag) {
        // The tag is ignored; this only resumes toasts paused by pauseToasts.
        resumeToasts();
    }

    /**
     * Shows a processing toast in container until it is hidden by its tag.
     */
    public void showProgress(String message, boolean persistent, String tag, ViewGroup container) {
        if (service == null) {
            return;
        }
        // The layout is stored before the remote call, so it stays set even if that call fails.
        toastLayout = container;
        try {
            service.show(message, tag, persistent);
        } catch (RemoteException e) {
        }
    }

    public void showWithTag(String message, boolean persistent, String tag, ViewGroup container) {
        showProgress(message, persistent, tag, container);
    }

    /** Hides the toast with this id or tag. */
    public void hide(String idOrTag) {
        // A null id, such as one returned by show while unbound, is ignored.
        if (service == null || idOrTag == null) {
            return;
        }
        try {
            service.hide(idOrTag);
        } catch (RemoteException e) {
        }
    }

    public void cancel(String tag) {
        hide(tag);
    }

    public void cancelByTag(String tag) {
        hide(tag);
    }

    public void cancelToast(String id) {
        hide(id);
    }

    public void dismissMessage(String id) {
        hide(id);
    }

    public void dismissProgress(String tag) {
        hide(tag);
    }

    public void hideProgress(String tag) {
        hide(tag);
    }

    /** Hides every toast. */
    public void dismiss() {
        if (service == null) {
            return;
        }
        try {
            service.forceHide();
        } catch (RemoteException e) {
        }
    }

    public void hideAll() {
        dismiss();
    }

    public void clearToasts() {
        dismiss();
    }

    public void pauseToasts() {
        if (service == null) {
            return;
        }
        try {
            service.suspendAllHide();
        } catch (RemoteException e) {
        }
    }

    public void resumeToasts() {
        if (service == null) {
            return;
        }
        try {
            service.resumeAllShow();
        } catch (RemoteException e) {
        }
    }

    public void refreshToasts() {
        if (service == null) {
            return;
        }
        try {
            service.refreshHeightToast();
        } catch (RemoteException e) {
        }
    }

    public void setSuspended(boolean suspended) {
        if (service == null) {
            return;
        }
        try {
            service.setSuspend(suspended);
        } catch (RemoteException e) {
        }
    }

    public void cancelAll() {
        dismiss();
    }
}
