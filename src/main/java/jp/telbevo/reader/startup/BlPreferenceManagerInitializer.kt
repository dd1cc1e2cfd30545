/*
 * An App Startup initializer that sets up the shared preference manager singleton when the app
 * starts.
 */
package jp.telbevo.reader.startup

import android.content.Context
import androidx.startup.Initializer
import app.shelf.BLPreferenceManager

class BlPreferenceManagerInitializer : Initializer<Unit> {
    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
    override fun create(context: Context) = initialize(context)
    fun initialize(context: Context) {
        // The application context lives as long as the process.
        BLPreferenceManager.getInstance().setup(context.applicationContext)
    }
}
