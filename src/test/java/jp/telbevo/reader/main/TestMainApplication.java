package jp.telbevo.reader.main;

import androidx.startup.InitializationProvider;

import org.robolectric.Robolectric;

/**
 * The host's part under Robolectric (which picks this class for MainApplication): Android creates
 * the manifest's content providers, here androidx.startup's, before Application.onCreate.
 */
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        Robolectric.setupContentProvider(InitializationProvider.class, getPackageName() + ".androidx-startup");
        super.onCreate();
    }
}
