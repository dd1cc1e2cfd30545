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
 * manifest's content providers, here androidx.startup's, are created before Application.onCreate.
 */
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        try {
            // the preference manager is a static singleton: a test's fresh application binds anew
            app.shelf.BLPreferenceManager.getInstance().disconnect();
            app.toast.ToastManager.getInstance().disconnect();
            bindServices(this);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Robolectric.setupContentProvider(InitializationProvider.class, getPackageName() + ".androidx-startup");
        super.onCreate();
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
