package app.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The runtime permissions that the app needs before it runs (SplashActivity asks for them).
 */
public abstract class PermissionHelper {
    public enum PermissionState {
        /** every permission is granted */
        ALL_WITH_PERMISSION,
        /** some are granted, some not */
        PART_WITH_PERMISSION,
        /** none is granted */
        ALL_WITHOUT_PERMISSION
    }

    /**
     * The app keeps its books on external storage. Writing there needs a permission only before
     * Android 10 and reading only before Android 13; later the app-specific directories need none,
     * and these permissions are no longer granted to apps.
     */
    public static String[] getAllPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[0];
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    public static String[] getRequiredPermissions() {
        return getAllPermissions();
    }

    public static PermissionState checkPermissionState(Context context, String[] permissions) {
        int granted = 0;
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                granted++;
            }
        }
        if (granted == permissions.length) {
            return PermissionState.ALL_WITH_PERMISSION;
        }
        return granted == 0 ? PermissionState.ALL_WITHOUT_PERMISSION : PermissionState.PART_WITH_PERMISSION;
    }

    public static PermissionState checkPermissions(Context context, String[] permissions) {
        return checkPermissionState(context, permissions);
    }
}
