package app.shelf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import java.util.Map;

import kotlin.Pair;

/**
 * Registers one receiver for a screen's broadcast actions. The flag says whether the receiver is
 * exported (other apps and the system may send to it) or only takes the app's own broadcasts.
 * The caller unregisters the receiver with Context.unregisterReceiver.
 */
public class ActionReceiverRegistrar {

    /** How the value of a map entry is read. */
    public enum FilterKind {
        /** The action alone; the value is unused. */
        NONE,
        /** The value is a second action (or an array of more actions) taken by the same receiver. */
        ACTION,
        /** The value is the data scheme the action's intents carry (e.g. "file"). */
        SCHEME
    }

    private final Context context;
    private final BroadcastReceiver receiver;

    public ActionReceiverRegistrar(Context context, BroadcastReceiver receiver) {
        this.context = context;
        this.receiver = receiver;
    }

    public void register(String[] actions, boolean exported) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        registerFilter(filter, exported);
    }

    public void register(Map<Pair<FilterKind, String>, ?> actions, boolean exported) {
        IntentFilter plain = new IntentFilter();
        for (Map.Entry<Pair<FilterKind, String>, ?> entry : actions.entrySet()) {
            FilterKind kind = entry.getKey().getFirst();
            String action = entry.getKey().getSecond();
            Object value = entry.getValue();
            if (kind == FilterKind.SCHEME) {
                // Intents with data match only a filter that names their scheme.
                IntentFilter withScheme = new IntentFilter(action);
                if (value != null) {
                    withScheme.addDataScheme((String) value);
                }
                registerFilter(withScheme, exported);
            } else {
                plain.addAction(action);
                if (kind == FilterKind.ACTION && value instanceof String[]) {
                    for (String more : (String[]) value) {
                        plain.addAction(more);
                    }
                } else if (kind == FilterKind.ACTION && value != null) {
                    plain.addAction((String) value);
                }
            }
        }
        if (plain.countActions() > 0) {
            registerFilter(plain, exported);
        }
    }

    private void registerFilter(IntentFilter filter, boolean exported) {
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter,
                    exported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Not exported: only senders holding the app's signature permission get through.
            context.registerReceiver(receiver, filter,
                    exported ? null : context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }
}
