/*
 * Robolectric tests of HomeActivity. Each test gets a freshly launched activity from the field
 * initializers. It drives that activity through its menus, the shadow WebView, and the
 * WebViewClient and VideoEnabledWebChromeClient the activity installed. It then checks loaded
 * addresses, started intents, dialogs, toasts, window flags and view visibility. Robolectric draws
 * no frames, so helpers idle the main looper and run frame work by hand where the code under test
 * waits on it.
 */
package renrizo.the.android.mania

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.CustomViewCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.onlyfans.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    /**
     * JUnit builds a new instance for every test method, so each test starts from its own launch.
     */
    private val activity = launch<HomeActivity>()
    private val webView = activity.webView
    private val page = shadowOf(webView)
    private val client = page.webViewClient
    /**
     * The cast holds only while the activity installs a VideoEnabledWebChromeClient; otherwise
     * every test fails while the test class is being constructed.
     */
    private val chrome = page.webChromeClient as VideoEnabledWebChromeClient
    /**
     * Takes the next intent from the shadow's queue of started activities, so repeated calls
     * return later ones, and null once none is left.
     */
    private fun started() = shadowOf(activity).nextStartedActivity

    @Test
    fun launchLoadsStartAddressWithItsSettings() {
        // Only the address's shape is checked: https, one run of word characters, then .com with
        // nothing after it.
        assertTrue(Regex("https://\\w+\\.com").matches(page.lastLoadedUrl))
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(webView.settings.userAgentString.contains("Android 10; Redmi Note 8 Pro"))
        assertTrue(activity.supportActionBar!!.isShowing)
    }

    @Test
    fun linksLoadInPlaceAndAreCounted() {
        // true means the client handled the link itself, and the shadow shows the link was loaded
        // into this same WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/a"))
        assertEquals("https://example.com/a", page.lastLoadedUrl)
        PrefManager(activity).addVar()
        // The activity counts in the same file under the same key, so 2 after one addVar means it
        // had already counted once by this point.
        assertEquals(2, activity.getSharedPreferences("PrefManager", Context.MODE_PRIVATE).getInt("var", 0))
    }

    @Test
    fun progressShowsWhileAPageLoads() {
        client.onPageStarted(webView, "https://example.com/", null)
        assertEquals(View.VISIBLE, activity.view(R.id.progressIndicator).visibility)
        client.onPageFinished(webView, "https://example.com/")
        assertEquals(View.GONE, activity.view(R.id.progressIndicator).visibility)
    }

    /**
     * Feeds the client a failure with error code 0 whose request is a dynamic proxy answering
     * false to every call, so only the description differs between calls.
     */
    private fun fail(description: String) = client.onReceivedError(webView,
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> false } as WebResourceRequest,
        object : WebResourceError() {
            override fun getErrorCode() = 0
            override fun getDescription() = description
        })

    @Test
    fun onlyTimeoutAndClosedConnectionShowTheOfflinePage() {
        assertTrue(activity.assets.open("no_internet.html").reader().readText().contains("No internet"))
        val start = page.lastLoadedUrl
        // A name-resolution failure is not one of the two errors, so the last loaded address stays
        // the start address.
        fail("net::ERR_NAME_NOT_RESOLVED")
        assertEquals(start, page.lastLoadedUrl)
        for (error in listOf("net::ERR_TIMED_OUT", "net::ERR_CONNECTION_CLOSED")) {
            // Loading the start address again each round makes the check see this round's switch
            // to the asset, not the previous round's.
            webView.loadUrl(start)
            fail(error)
            assertEquals("file:///android_asset/no_internet.html", page.lastLoadedUrl)
        }
    }

    @Test
    fun backWalksHistoryAndNeverLeaves() {
        // With no history yet, this press must not call goBack; the single goBack counted below
        // comes from the press after two entries.
        activity.onBackPressed()
        page.pushEntryToHistory("https://example.com/")
        page.pushEntryToHistory("https://example.com/next")
        activity.onBackPressed()
        assertEquals(1, page.goBackInvocations)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun refreshIsBlackAndReloads() {
        val refresh = activity.findViewById<Toolbar>(R.id.toolbar).menu.getItem(0)
        val title = refresh.title as Spanned
        assertEquals("Refresh", title.toString())
        // single throws unless the title carries exactly one ForegroundColorSpan, and that span
        // must be black.
        assertEquals(Color.BLACK, title.getSpans(0, title.length, ForegroundColorSpan::class.java).single().foregroundColor)
        assertTrue(activity.onOptionsItemSelected(refresh))
        assertEquals(1, page.reloadInvocations)
        // Exit gives false from the options menu, while from the drawer it finishes the activity.
        assertFalse(activity.onOptionsItemSelected(RoboMenuItem(R.id.exit)))
    }

    @Test
    fun downloadsGoToAViewIntent() {
        page.downloadListener.onDownloadStart("https://example.com/f.pdf", "", "", "application/pdf", 1)
        assertEquals(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/f.pdf")).toUri(0), started().toUri(0))
        // From here on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, which the second download must turn into the toast.
        shadowOf(activity.application).checkActivities(true)
        page.downloadListener.onDownloadStart("https://example.com/f.pdf", "", "", "application/pdf", 1)
        assertEquals("No app can open this download", ShadowToast.getTextOfLatestToast())
    }

    private var hidden = 0
    /**
     * A bare View stands for the video, and its callback counts in hidden how often the client
     * reports the video hidden.
     */
    private fun enterFullscreen() = chrome.onShowCustomView(View(activity), CustomViewCallback { hidden++ })

    /**
     * All four signs must agree with the argument, so a half-done toggle fails. For true both
     * window flags must be set; for false at least one must be clear.
     */
    private fun assertFullscreen(fullscreen: Boolean) {
        val flags = activity.window.attributes.flags
        assertEquals(fullscreen, !activity.supportActionBar!!.isShowing)
        assertEquals(fullscreen, flags and FLAG_FULLSCREEN != 0 && flags and FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(fullscreen, activity.view(R.id.videoLayout).visibility == View.VISIBLE)
        assertEquals(fullscreen, activity.view(R.id.nonVideoLayout).visibility != View.VISIBLE)
    }

    @Test
    fun videoEntersAndLeavesFullscreenAndScrollReturns() {
        // The scroll to 300 is announced to the view tree's scroll listeners before fullscreen, so
        // the activity can see it.
        webView.scrollTo(0, 300)
        // What a drawn frame does after a scroll; Robolectric draws no frames.
        ViewTreeObserver::class.java.getDeclaredMethod("dispatchOnScrollChanged")
            .apply { isAccessible = true }.invoke(webView.viewTreeObserver)
        enterFullscreen()
        assertFullscreen(true)
        // The page is moved to 0 while the video shows. The return to 300 is checked only after
        // two seconds of looper time, which runs any posted or delayed work that restores it.
        webView.scrollTo(0, 0)
        chrome.onHideCustomView()
        assertFullscreen(false)
        assertEquals(1, hidden)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(300, webView.scrollY)
    }

    @Test
    fun backLeavesFullscreen() {
        assertFalse(chrome.onBackPressed())
        page.pushEntryToHistory("https://example.com/")
        page.pushEntryToHistory("https://example.com/next")
        enterFullscreen()
        // With both history and a video, back only closes the video, and goBack stays uncalled.
        activity.onBackPressed()
        assertFullscreen(false)
        assertEquals(1, hidden)
        assertEquals(0, page.goBackInvocations)
        enterFullscreen()
        // After that close, the client's own back handling still closes a new video.
        assertTrue(chrome.onBackPressed())
    }

    /** Chooses a drawer item through the NavigationView's listener, as a tap does. */
    private fun choose(id: Int): Intent? {
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawerLayout)
        // Opened without animation, so the choice is made on a drawer that is already open.
        drawer.openDrawer(GravityCompat.START, false)
        activity.findViewById<NavigationView>(R.id.navView).menu.performIdentifierAction(id, 0)
        idle()
        drawer.computeScroll() // the frame that settles the closing drawer; Robolectric draws none
        idle()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        // null when the choice started no activity.
        return started()
    }

    private fun chosen(id: Int, title: String): Intent {
        // Feedback and share are wrapped in choosers: the outer intent holds the title, and
        // EXTRA_INTENT holds the intent it offers.
        val chooser = choose(id)!!
        assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE))
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun drawerExitFinishes() {
        choose(R.id.exit)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun drawerFeedbackAndShareOpenChoosers() {
        val mail = chosen(R.id.feedback, "Send email")
        assertEquals("feedback@contact.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        // The mailto data sits on the selector, which decides what resolves the intent, while the
        // wrapped intent keeps the extras.
        assertEquals("mailto:feedback@contact.example", mail.selector!!.dataString)
        val share = chosen(R.id.share, "Share using")
        assertEquals("text/plain", share.type)
        assertEquals("Mania", share.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(": https://www.app-download.example"))
    }

    @Test
    fun drawerCopyrightAndDisclaimerShowDialogs() {
        for ((id, title) in listOf(R.id.copyright to "Copyright", R.id.desc to "Disclaimer")) {
            choose(id)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals(title, dialog.findViewById<TextView>(R.id.alertTitle)!!.text)
            assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.startsWith("This "))
        }
    }

    @Test
    fun drawerPrivacyPolicyAndUpdateOpenTheBrowser() {
        // privecy_policy must open an address ending in /privacy; update must open the download
        // address.
        assertTrue(choose(R.id.privecy_policy)!!.dataString!!.endsWith("/privacy"))
        val update = choose(R.id.update)!!
        assertEquals(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-download.example")).toUri(0), update.toUri(0))
    }

    @Test
    fun fileChooserAnswersThePageOnceWithThePick() {
        val picks = mutableListOf<Array<Uri>?>()
        val params = object : FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        assertTrue(chrome.onShowFileChooser(webView, ValueCallback { picks.add(it) }, params))
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(190, request.requestCode)
        val pick = Intent().setData(Uri.parse("content://picked/1"))
        // A cancelled result must not call the page back, not even with null.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, pick)
        assertTrue(picks.isEmpty())
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, pick)
        // The second OK finds the page already answered, so the page gets exactly one list,
        // holding the picked uri.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, pick)
        assertEquals(listOf(Uri.parse("content://picked/1")), picks.single()!!.toList())
    }
}
