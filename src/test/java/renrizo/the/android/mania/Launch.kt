/*
 * Helpers for the Robolectric tests. launch finds the activity class through the app's own
 * launcher intent, idle runs a second of main-looper time, and the two extensions look up views by
 * id.
 */
package renrizo.the.android.mania

import android.app.Activity
import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.onlyfans.app.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Launches the manifest's launcher activity as the system would, and runs the main looper. */
@Suppress("UNCHECKED_CAST")
fun <T : Activity> launch(): T {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val type = Class.forName(intent.component!!.className) as Class<T>
    // setup drives create, start, postCreate, resume and visible, and idling afterwards runs what
    // those steps posted.
    return Robolectric.buildActivity(type, intent).setup().get().also { idle() }
}

/** Runs the main looper for a second, so animations and frames run too. */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

val Activity.webView: WebView get() = findViewById(R.id.webView)

fun Activity.view(id: Int): View = findViewById(id)
