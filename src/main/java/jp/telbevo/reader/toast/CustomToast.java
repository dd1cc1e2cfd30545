package jp.telbevo.reader.toast;

import android.content.Context;
import android.widget.Toast;

/**
 * The app's short messages over the page (reading rate, search results, notices).
 */
public final class CustomToast {
    private CustomToast() {
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    public static Toast makeText(Context context, int resId, int duration) {
        return Toast.makeText(context, resId, duration);
    }
}
