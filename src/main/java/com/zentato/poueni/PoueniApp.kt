/*
 * Runs once per process before any activity, pointing the map library's tile requests and files at
 * this app's own storage, then launching the presence and upload loops.
 */
package com.zentato.poueni

import android.app.Application
import com.zentato.poueni.api.UploadWorker
import com.zentato.poueni.presence.PresenceReporter
import org.osmdroid.config.Configuration
import java.io.File

/** Configures osmdroid and starts the process-wide loops that nothing else starts. */
class PoueniApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Configuration.getInstance().apply {
            userAgentValue = packageName
            osmdroidBasePath = File(filesDir, "osmdroid")
            // Tiles go in the cache directory, which the system may clear.
            osmdroidTileCache = File(cacheDir, "osmdroid-tiles")
        }
        PresenceReporter(this).start()
        UploadWorker(this).start()
    }
}
