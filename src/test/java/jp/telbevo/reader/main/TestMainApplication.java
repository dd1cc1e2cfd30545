package jp.telbevo.reader.main;

import android.app.Application;
import android.content.Intent;

import androidx.startup.InitializationProvider;

import org.robolectric.Robolectric;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric (which picks this class for MainApplication): as Android
 * does, the app's services are there to bind (Robolectric would hand a null binder), and the
 * manifest's content providers, here androidx.startup's, are created before Application.onCreate;
 * the ActivityManager reports the app's task with its top activity as its activities come and go.
 */
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        try {
            // the preference manager is a static singleton: a test's fresh application binds anew
            app.shelf.BLPreferenceManager.getInstance().disconnect();
            // a fresh application and data folder stand for a new process: its environment (and
            // the shelves' ShelfInfo, which seeds an empty database) is built anew
            app.shelf.CommonEnvironment.reset();
            app.toast.ToastManager.getInstance().disconnect();
            bindServices(this);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Robolectric.setupContentProvider(InitializationProvider.class, getPackageName() + ".androidx-startup");
        reportTask(this);
        super.onCreate();
    }

    /**
     * Reports the app's one task through ActivityManager.getRunningTasks, as Android does: an
     * activity is the task's top from its creation until it finishes or is destroyed.
     */
    static void reportTask(final Application app) {
        final java.util.List<android.app.Activity> stack = new java.util.ArrayList<>();
        final org.robolectric.shadows.ShadowActivityManager manager =
                shadowOf((android.app.ActivityManager) app.getSystemService(ACTIVITY_SERVICE));
        manager.setTasks(java.util.Collections.emptyList());
        app.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacksAdapter() {
            @Override
            public void onActivityPreCreated(android.app.Activity activity, android.os.Bundle state) {
                stack.remove(activity);
                stack.add(activity);
                update();
            }

            @Override
            public void onActivityPaused(android.app.Activity activity) {
                if (activity.isFinishing()) {
                    onActivityDestroyed(activity);
                }
            }

            @Override
            public void onActivityDestroyed(android.app.Activity activity) {
                stack.remove(activity);
                update();
            }

            private void update() {
                java.util.List<android.app.ActivityManager.RunningTaskInfo> tasks = new java.util.ArrayList<>();
                if (!stack.isEmpty()) {
                    android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
                    task.baseActivity = stack.get(0).getComponentName();
                    task.topActivity = stack.get(stack.size() - 1).getComponentName();
                    task.numActivities = stack.size();
                    tasks.add(task);
                }
                manager.setTasks(tasks);
            }
        });
    }

    /** Lifecycle callbacks with nothing to do but what a subclass overrides. */
    private abstract static class ActivityLifecycleCallbacksAdapter implements ActivityLifecycleCallbacks {
        public void onActivityCreated(android.app.Activity activity, android.os.Bundle state) { }
        public void onActivityStarted(android.app.Activity activity) { }
        public void onActivityResumed(android.app.Activity activity) { }
        public void onActivityPaused(android.app.Activity activity) { }
        public void onActivityStopped(android.app.Activity activity) { }
        public void onActivitySaveInstanceState(android.app.Activity activity, android.os.Bundle state) { }
        public void onActivityDestroyed(android.app.Activity activity) { }
    }

    /** Binds each service of the manifest, by its component and by its intent-filter actions. */
    static void bindServices(Application app) throws Exception {
        org.w3c.dom.NodeList services = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("service");
        for (int i = 0; i < services.getLength(); i++) {
            org.w3c.dom.Element service = (org.w3c.dom.Element) services.item(i);
            String className = service.getAttribute("android:name");
            if (className.startsWith(".")) {
                className = app.getPackageName() + className;
            }
            Class<? extends android.app.Service> type;
            try {
                type = Class.forName(className).asSubclass(android.app.Service.class);
            } catch (ClassNotFoundException e) {
                continue;
            }
            android.content.ComponentName name = new android.content.ComponentName(app, className);
            Intent bind = new Intent().setComponent(name);
            android.app.Service instance = Robolectric.buildService(type, bind).create().get();
            android.os.IBinder binder = instance.onBind(bind);
            shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
            // Robolectric keeps one default binder (the last set); an intent naming the service
            // (BLPreferenceManager's) is matched by its own entry
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent().setComponent(name).setPackage(app.getPackageName()), name, binder);
            org.w3c.dom.NodeList actions = service.getElementsByTagName("action");
            for (int j = 0; j < actions.getLength(); j++) {
                Intent byAction = new Intent(((org.w3c.dom.Element) actions.item(j)).getAttribute("android:name"));
                // a service may hand its binder only to its action (the toast service does); the
                // client may name the app's package as well
                android.os.IBinder byActionBinder = instance.onBind(byAction);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(byAction, name, byActionBinder);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                        new Intent(byAction).setPackage(app.getPackageName()), name, byActionBinder);
            }
        }
    }

}
