/*
 * Drives the update check through the remote config stub. launchWithServer writes the server's
 * values to a temp properties file and names it in remoteconfig.values before launching.
 * clearServer removes that property after each test, so no other test sees this server.
 */
package renrizo.the.android.mania

import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.onlyfans.app.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    @After
    fun clearServer() {
        System.clearProperty("remoteconfig.values")
    }

    private fun launchWithServer(values: String): HomeActivity {
        val file = File.createTempFile("remote", ".properties").apply { writeText(values) }
        System.setProperty("remoteconfig.values", file.path)
        return launch()
    }

    @Test
    fun updateDialogFollowsRemoteVersion() {
        val activity = launchWithServer("version=2\nversion_name=2.0") // the url comes from the defaults
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Update Available 2.0", dialog.findViewById<TextView>(R.id.alertTitle)!!.text)
        dialog.onBackPressed()
        // Back leaves the update dialog open.
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://www.app-download.example", started.dataString)
        // Taking the update opens the browser on the download address and finishes the activity.
        assertTrue(activity.isFinishing)

        // Clears the first launch's dialog, so the check below sees only this launch.
        ShadowDialog.reset()
        launchWithServer("version=1")
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(ShadowToast.getTextOfLatestToast())

        // With no server file the stub's fetch fails, and the activity reports this in a toast.
        System.clearProperty("remoteconfig.values")
        launch<HomeActivity>()
        assertEquals("Fetch failed", ShadowToast.getTextOfLatestToast())
    }
}
