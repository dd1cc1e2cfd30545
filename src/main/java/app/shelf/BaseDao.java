/*
 * Shared state for the app's manager classes: a context, the started, connected and attached
 * flags, and a resource bundle loaded once when the class is initialised. The lifecycle methods
 * only store the context and set flags; nothing here opens or closes any resource. Subclasses
 * override init or attachContext where they need more, as BookShelfDao does to build its database
 * helper.
 */
package app.shelf;

import android.content.Context;

import java.util.ResourceBundle;

/**
 * Common base of the app's singleton managers: the context they work with, their
 * started/connected/attached state, and the settings bundle (store command names, dirs ...).
 */
public abstract class BaseDao {

    /** 設定リソース */
    protected static final ResourceBundle properties =
            ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");

    /**
     * Null until one of init, attachContext, initialize, connect, start or attach stores a
     * context.
     */
    protected Context context;
    protected boolean started = false;
    protected boolean connected = false;
    protected boolean attached = false;

    /** Keeps the (application) context for later use. */
    public void init(Context context) {
        // Goes through attachContext, so a subclass that overrides attachContext also changes what
        // init does.
        attachContext(context);
    }

    public void attachContext(Context context) {
        // A null context leaves the stored one in place. initialize, connect, start and attach
        // instead store whatever they are given, null included.
        if (context != null) {
            this.context = context;
        }
    }

    public void initialize(Context context) {
        this.context = context;
    }

    public void connect(Context context) {
        this.context = context;
    }

    public void disconnect() {
        connected = false;
    }

    public void start(Context context) {
        this.context = context;
        // start and stop only set this flag; isStarted and setStarted read and write the same
        // field.
        started = true;
    }

    public void stop() {
        started = false;
    }

    public void attach(Context context) {
        this.context = context;
        // attach stores the context and sets the flag; detach clears only the flag and keeps the
        // context.
        attached = true;
    }

    public void detach() {
        attached = false;
    }

    public Context getContext() {
        return context;
    }

    public boolean isAttached() {
        return attached;
    }

    public void setAttached(boolean attached) {
        this.attached = attached;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }
}
