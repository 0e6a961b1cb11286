// Stand-in for Firebase Remote Config, which is not served here. The defaults come from the
// app's XML defaults map; the server's values come from the Java properties file named by the
// system property remoteconfig.values, and a fetch fails when it is unset or unreadable.
package com.google.firebase.remoteconfig

import android.app.ActivityThread
import android.content.res.XmlResourceParser
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.util.Properties

class FirebaseRemoteConfigSettings private constructor(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        var minimumFetchIntervalInSeconds = 43200L

        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}

class FirebaseRemoteConfig private constructor() {
    private val defaults = HashMap<String, String>()
    private var fetched: Properties? = null
    private var active = Properties()

    // There is no cache to throttle: every fetch reads the server file again.
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> = Tasks.forResult(null)

    fun setDefaultsAsync(resourceId: Int): Task<Void> {
        val parser = ActivityThread.currentApplication().resources.getXml(resourceId)
        var tag: String? = null
        var key = ""
        defaults.clear()
        while (parser.next() != XmlResourceParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlResourceParser.START_TAG -> tag = parser.name
                XmlResourceParser.END_TAG -> tag = null
                XmlResourceParser.TEXT -> if (tag == "key") key = parser.text else if (tag == "value") defaults[key] = parser.text
            }
        }
        parser.close()
        return Tasks.forResult(null)
    }

    fun fetchAndActivate(): Task<Boolean> = try {
        fetched = Properties().apply { File(System.getProperty("remoteconfig.values")).reader().use { load(it) } }
        activate()
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    /**
     * Every successful fetch activates and reports true here, even when the values equal the
     * active ones; the library's activate gives false when the fetched values are not newer than
     * those already active.
     */
    fun activate(): Task<Boolean> {
        val values = fetched ?: return Tasks.forResult(false)
        fetched = null
        active = values
        return Tasks.forResult(true)
    }

    fun getString(key: String): String = active.getProperty(key) ?: defaults[key] ?: ""

    fun getLong(key: String): Long = getString(key).toLongOrNull() ?: 0L

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance() = instance
    }
}
