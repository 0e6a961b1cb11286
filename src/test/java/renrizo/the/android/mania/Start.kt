/*
 * Runs as a test only so that Robolectric hosts it. launch and its idling lay out the window, and
 * the decor view is painted into a bitmap of its own size and saved. The activity's state is then
 * read and printed.
 */
package renrizo.the.android.mania

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.navigation.NavigationView
import com.onlyfans.app.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Starts the app under Robolectric, its host here: launches the manifest's launcher activity,
 * saves its window to target/home.png and prints what it shows. It asserts nothing and is no test.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val activity = launch<Activity>()
        val window = activity.window.decorView
        // createBitmap throws when the width or height is 0, so this needs the layout that
        // launch's idling produced.
        val picture = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(picture))
        // The path is relative to the working directory, and the write fails if that directory has
        // no target folder.
        File("target/home.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Loaded: " + shadowOf(activity.webView).lastLoadedUrl)
        val drawer = activity.findViewById<NavigationView>(R.id.navView).menu
        println("Drawer: " + (0 until drawer.size()).map { drawer.getItem(it).title })
        val options = activity.findViewById<Toolbar>(R.id.toolbar).menu
        println("Options: " + (0 until options.size()).map { options.getItem(it).title })
        // A dialog or toast is printed only if one appeared during launch.
        ShadowDialog.getLatestDialog()?.let { println("Dialog: " + it.findViewById<TextView>(R.id.alertTitle).text) }
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
        println("Window: target/home.png")
    }
}
