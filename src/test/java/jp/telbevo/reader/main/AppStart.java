package jp.telbevo.reader.main;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Set;
import java.util.TreeSet;

import jp.telbevo.reader.guidance.FirstGuidanceActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (`mvn -q test -Dtest=AppStart`): the host's part. Starts the
 * app from its launcher activity, follows the activities it starts, prints each screen's texts
 * (and the address a web page loaded) and saves a screenshot of the last one to
 * target/start-screen.png. A fresh install shows the first guidance: its welcome is answered as a
 * new user answers it (its one button).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The user grants what the app asks for.
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS)
                .requestedPermissions;
        if (permissions != null) {
            shadowOf(app).grantPermissions(permissions);
        }

        // The store's server on the network: its stand-in.
        storeserver.StoreServer.start();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(app, "jp.telbevo.reader.main.MainActivity");
        Activity shown = null;
        for (int i = 0; i < 10 && intent != null; i++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("== " + type.getName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            Activity activity;
            try {
                // as on a device, the shown window gets the focus (the boot screen waits for it)
                activity = controller.setup().windowFocusChanged(true).get();
            } catch (RuntimeException e) {
                System.out.println("   stopped: " + e);
                break;
            }
            if (activity instanceof FirstGuidanceActivity) {
                // A fresh install shows the first guidance's welcome: the new user goes on with its
                // button, and the finished screen ends as the host ends it.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                printTexts(activity);
                android.app.Dialog welcome = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                Button button = welcome == null ? null : find(welcome.getWindow().getDecorView(), Button.class);
                if (button != null) {
                    System.out.println("   [" + button.getText() + "] pressed");
                    button.performClick();
                    shadowOf(android.os.Looper.getMainLooper()).idle();
                }
                if (activity.isFinishing()) {
                    controller.pause().stop().destroy();
                }
            }
            // The app works on its own threads (store requests) and posts delayed steps: give it a
            // few seconds, the main looper's clock moving on with them.
            for (int wait = 0; wait < 25 && shadowOf(activity).peekNextStartedActivity() == null; wait++) {
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
                Thread.sleep(200);
            }
            shadowOf(android.os.Looper.getMainLooper()).idle();
            if (!(activity instanceof FirstGuidanceActivity)) {
                printTexts(activity);
            }
            // a web page (the login page) Robolectric draws blank: the address the web view loaded
            WebView web = find(activity.getWindow().getDecorView(), WebView.class);
            if (web != null) {
                System.out.println("   web page: " + shadowOf(web).getLastLoadedUrl());
            }
            shown = activity;
            intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null && intent.getComponent() == null) {
                intent = null;
            }
        }
        if (shown != null) {
            View root = shown.getWindow().getDecorView();
            int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File out = new File("target/start-screen.png");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("screenshot: " + out.getPath());
        }
    }

    /** Prints the screen's texts and those of the dialog it shows. */
    private static void printTexts(Activity activity) {
        Set<String> texts = new TreeSet<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        for (String text : texts) {
            System.out.println("   " + text);
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void collectTexts(View view, Set<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
