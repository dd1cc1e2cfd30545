/*
 * An App Startup initializer that sets up the Kinesis logger singleton after the preference
 * manager.
 */
package jp.telbevo.reader.startup

import android.content.Context
import androidx.startup.Initializer
import app.shelf.KinesisLogger

class KinesisManagerInitializer : Initializer<Unit> {
    /**
     * Listing the preference initializer here makes App Startup create it first.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> = listOf(BlPreferenceManagerInitializer::class.java)
    override fun create(context: Context) = initialize(context)
    fun initialize(context: Context) {
        KinesisLogger.getInstance().initialize(context)
    }
}
