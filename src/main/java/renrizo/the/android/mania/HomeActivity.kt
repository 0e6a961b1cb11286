/*
 * Hosts one WebView that loads a fixed site inside a toolbar and navigation-drawer shell. onCreate
 * starts an asynchronous Firebase Remote Config fetch, builds the toolbar, drawer, PrefManager and
 * loading dialog, and then calls startWebView. startWebView attaches a WebViewClient that keeps
 * navigation in the app, a VideoEnabledWebChromeClient for fullscreen video and file inputs, and a
 * download listener. The fields scrolly and mUploadMessage carry state between callbacks: the
 * scroll offset is restored after fullscreen ends, and the pending file callback is answered in
 * onActivityResult. Drawer items open dialogs, share or email choosers, or external links.
 */
package renrizo.the.android.mania

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.navigation.ui.AppBarConfiguration
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.material.navigation.NavigationView
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.onlyfans.app.R
import com.onlyfans.app.databinding.ActivityHomeBinding

class HomeActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Assigned first thing in onCreate. Every view lookup in startWebView and in all the callbacks
     * goes through it, so none of them may run before that assignment.
     */
    private lateinit var binding: ActivityHomeBinding
    /**
     * Start address passed to startWebView from onCreate. The same value is copied into
     * currentUrl.
     */
    private val url = "https://onlYfans.com"

    private var appBarConfiguration: AppBarConfiguration? = null
    /**
     * Written once in startWebView with the start address. Later in-app navigation does not update
     * it.
     */
    private var currentUrl = ""
    /**
     * After onPageFinished dismisses this dialog it sets the field to null. Later page loads then
     * reach progressDialog!! with null, and the catch in onPageFinished absorbs the exception.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Built from baseContext in onCreate. addVar is called on it for every overridden navigation
     * and once when the loading dialog is dismissed.
     */
    private var prefManager: PrefManager? = null
    /**
     * Request code that links startActivityForResult in onShowFileChooser to the matching branch
     * in onActivityResult. Results with any other code are ignored there.
     */
    private val FILECHOOSER_RESULTCODE = 190
    private var mInterstitialAd: InterstitialAd? = null
    /**
     * Callback from the page's file input, held until a pick arrives. It is set back to null after
     * a successful pick, so it is answered only once.
     */
    private var mUploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * Kept as a field so onBackPressed can ask it to leave fullscreen video.
     */
    private var webChromeClient: VideoEnabledWebChromeClient? = null
    private var mAdIsLoading = false
    /**
     * Latest vertical offset of the WebView, written by the scroll listener in onCreate. It is
     * read 2000 ms after fullscreen ends to scroll the page back.
     */
    var scrolly = 0
    /**
     * Order matters here. The content view comes first, then the asynchronous config fetch, then
     * the toolbar and drawer. prefManager and progressDialog come next, and only then
     * startWebView, whose callbacks use both. The scroll listener is attached last.
     */
    @SuppressLint("SetJavaScriptEnabled", "SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityHomeBinding.inflate(layoutInflater)


        setContentView(binding.root)
        val mFirebaseRemoteConfig = Firebase.remoteConfig


        val configSettings = remoteConfigSettings {
            // An interval of zero turns off fetch caching, so every launch asks the server for
            // fresh values.
            minimumFetchIntervalInSeconds = 0
        }
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings)
        // The values in the XML apply until a fetch is activated. getLong and getString return
        // them if no fetch has succeeded.
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        // A failed fetch and a cancelled fetch both show the same toast. The completion listener
        // below is registered separately.
        val mFetchTask = mFirebaseRemoteConfig.fetchAndActivate()
            .addOnFailureListener {
                Toast.makeText(
                    this, "Fetch failed",
                    Toast.LENGTH_SHORT
                ).show()
            }
            .addOnCanceledListener {

                Toast.makeText(
                    this, "Fetch failed",
                    Toast.LENGTH_SHORT
                ).show()
            }


        // Passing this ties the listener to the activity's lifecycle. For example, a fetched
        // version of 2 passes version > 1 and raises the dialog, while 1 or a missing value skips
        // it.
        mFetchTask.addOnCompleteListener(this) { task ->
            if (task.isSuccessful) {

                mFirebaseRemoteConfig.activate()
                val version = mFirebaseRemoteConfig.getLong("version")
                if (version > 1) {

                    // Because the dialog is not cancelable, back presses and outside taps do
                    // nothing. The only way out is Update, which opens the configured url
                    // externally and finishes this activity.
                    AlertDialog.Builder(this).setCancelable(false)
                        .setTitle("Update Available ${ mFirebaseRemoteConfig.getString("version_name")}")
                        .setMessage("Please update app for getting latest features and bug fixes")
                        .setPositiveButton("Update") { dialog, which ->
                            startExternalBrowserIntent(mFirebaseRemoteConfig.getString("url"))
                            finish()
                        }.show()

                }
            }
        }.addOnFailureListener {

        }



        // The toolbar becomes the action bar with its title hidden, so only the drawer toggle and
        // the options menu show.
        setSupportActionBar(binding.appBarHome.toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        prefManager = PrefManager(baseContext)
        progressDialog = ProgressDialog(this)
        progressDialog!!.setMessage("Loading...")


        // app_name is used as both the open and the close description. syncState, called after the
        // toggle is registered as a drawer listener, makes the icon match the drawer's current
        // state.
        val toggle = ActionBarDrawerToggle(
            this,
            binding.drawerLayout,
            binding.appBarHome.toolbar,
            R.string.app_name,
            R.string.app_name
        )
        binding.drawerLayout.addDrawerListener(toggle)
        binding.navView.setNavigationItemSelectedListener(this)

        toggle.syncState()

        startWebView(url)
        // Fires on every scroll in the view tree and stores the WebView's current offset in
        // scrolly.
        binding.appBarHome.contentMain.webView.viewTreeObserver.addOnScrollChangedListener {
            scrolly = binding.appBarHome.contentMain.webView.scrollY

            Log.v("123321", "+++ scrollchanged " + binding.appBarHome.contentMain.webView.scrollY);
        }
    }


    /**
     * Shows a one-button dialog styled with AlertDialogTheme. A null body shows nothing at all.
     */
    private fun startDialog(title: String, body: String?) {
        if (body != null)
            AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton("OK") { dialog, which -> dialog.dismiss() }.show()
    }


    /**
     * Opens the address with ACTION_VIEW, so whichever app handles it, usually a browser, takes
     * over.
     */
    private fun startExternalBrowserIntent(url: String) {
        val intent = Intent(
            Intent.ACTION_VIEW
        )
        intent.data = Uri.parse(url)
        startActivity(intent)
    }

    /**
     * Wires the client, the chrome client, the fullscreen callback, the settings, the download
     * listener, the user agent and cookies. It loads the url last, so every handler is in place
     * before the first request.
     */
    @SuppressLint("SetJavaScriptEnabled", "SourceLockedOrientationActivity")
    private fun startWebView(url: String) {

        binding.appBarHome.contentMain.webView.setWebViewClient(object : WebViewClient() {

            // Loading the url in the same view and returning true keeps every link inside the app
            // rather than handing it to a browser. Each such navigation also calls addVar.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                prefManager?.addVar()
                view?.loadUrl(url.toString())
                return true
            }

            //Show loader on url load
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // This indicator stays visible until onPageFinished hides it.
                binding.appBarHome.contentMain.progressIndicator.visibility = View.VISIBLE

            }

            // Called when all page resources loaded
            override fun onPageFinished(view: WebView?, url: String?) {
                binding.appBarHome.contentMain.progressIndicator.visibility = View.GONE
                try {
                    // The dialog is dismissed and counted only the first time it is found showing.
                    if (progressDialog!!.isShowing) {
                        progressDialog!!.dismiss()
                        prefManager!!.addVar()
                        progressDialog = null
                    }
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }

            }

            // Only two exact, case-sensitive descriptions, a timeout and a closed connection,
            // replace the page with the bundled offline page. Every other error goes only to
            // super.
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                Log.i("123321", "onReceivedError: error: ${error?.description}")


                if (error?.description != null && error.description.equals("net::ERR_TIMED_OUT")) {
                    view?.loadUrl("file:///android_asset/no_internet.html")
                    super.onReceivedError(view, request, error)
                } else if (error?.description != null && error.description.equals("net::ERR_CONNECTION_CLOSED")) {
                    view?.loadUrl("file:///android_asset/no_internet.html")
                    super.onReceivedError(view, request, error)
                } else {
                    super.onReceivedError(view, request, error)
                }
            }

            // Called for HTTP error status codes. Apart from logging, the loaded page is left as
            // it is.
            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                Log.i("123321", "onReceivedHttpError: $errorResponse")
                progressDialog?.let { dialog ->
                    if (!dialog.isShowing) {
                        dialog.dismiss()
                    }
                }
            }

            override fun onLoadResource(view: WebView?, url: String?) {
            }
        })

        // These four views are passed to the VideoEnabledWebChromeClient constructor below.
        val nonVideoLayout = binding.appBarHome.contentMain.nonVideoLayout
        val videoLayout = binding.appBarHome.contentMain.videoLayout

        val progressBar = binding.appBarHome.contentMain.progressIndicator
        val webView = binding.appBarHome.contentMain.webView
        // Inside the anonymous objects below, this refers to the object itself, so this alias is
        // how they reach the activity.
        val activity = this

        webChromeClient =
            object : VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, progressBar, webView) {
                override fun onProgressChanged(view: WebView, progress: Int) {
                }

                // The page's file input: its callback waits in mUploadMessage for the pick that
                // onActivityResult receives.
                override fun onShowFileChooser(
                    view: WebView,
                    filePathCallback: ValueCallback<Array<Uri>>,
                    fileChooserParams: FileChooserParams
                ): Boolean {
                    mUploadMessage = filePathCallback
                    // createIntent builds a picker intent from the input's parameters. Request
                    // code 190 routes its result back to onActivityResult.
                    startActivityForResult(fileChooserParams.createIntent(), FILECHOOSER_RESULTCODE)
                    // Returning true tells the WebView the callback will be answered later,
                    // through mUploadMessage.
                    return true
                }
            }
        webChromeClient?.setOnToggledFullscreen(object :
            VideoEnabledWebChromeClient.ToggledFullscreenCallback {
            override fun toggledFullscreen(fullscreen: Boolean) {
                // Hide the action bar and keep the screen on while a video plays fullscreen
                Log.i("123321", "startWebView: $scrolly")
                if (fullscreen) {
                    activity.supportActionBar?.hide()
                    val attrs: WindowManager.LayoutParams = activity.window.attributes
                    // OR sets each flag without disturbing the other window flags.
                    attrs.flags = attrs.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
                    attrs.flags = attrs.flags or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    // The attributes are assigned back so the window applies the modified values.
                    activity.window.attributes = attrs
                    activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE


                } else {
                    activity.supportActionBar?.show()
                    val attrs: WindowManager.LayoutParams = activity.window.attributes
                    // AND with the inverse clears only that bit. For example, flags &
                    // ~FLAG_FULLSCREEN leaves FLAG_KEEP_SCREEN_ON and every other bit as it was.
                    attrs.flags = attrs.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
                    attrs.flags =
                        attrs.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON.inv()
                    activity.window.attributes = attrs
                    // Zero clears every system UI visibility flag, including the low-profile mode
                    // set on entry.
                    activity.window.decorView.systemUiVisibility = 0

                    // Restore the scroll position saved before entering fullscreen
                    binding.appBarHome.contentMain.webView.postDelayed(Runnable {
                        binding.appBarHome.contentMain.webView.scrollTo(0, scrolly)
                    }, 2000)
                }
            }
        })
        // Attached after the fullscreen callback is registered, so fullscreen changes are reported
        // from the first page onward.
        binding.appBarHome.contentMain.webView?.setWebChromeClient(webChromeClient)

        // JavaScript and, below, DOM storage are turned on for the site. Overview mode and wide
        // viewport fit the page width to the screen.
        binding.appBarHome.contentMain.webView?.settings?.javaScriptEnabled = true
        binding.appBarHome.contentMain.webView?.settings?.loadWithOverviewMode = true
        binding.appBarHome.contentMain.webView?.settings?.useWideViewPort = true
        binding.appBarHome.contentMain.webView?.scrollBarStyle = WebView.SCROLLBARS_OUTSIDE_OVERLAY
        binding.appBarHome.contentMain.webView?.isScrollbarFadingEnabled = false
        binding.appBarHome.contentMain.webView?.settings?.builtInZoomControls = false
        binding.appBarHome.contentMain.webView?.settings?.allowContentAccess = true
        // A tap on the non-video layout shows a toast and then forwards the click and focus to the
        // WebView.
        binding.appBarHome.contentMain.nonVideoLayout.setOnClickListener(View.OnClickListener { view ->
            Toast.makeText(activity, "clcik", Toast.LENGTH_SHORT).show()
            binding.appBarHome.contentMain.webView.callOnClick()
            binding.appBarHome.contentMain.webView.requestFocus()
        })
        binding.appBarHome.contentMain.webView?.settings?.domStorageEnabled = true

        // Downloads go to whichever app handles ACTION_VIEW for the link. If no app matches, a
        // toast says so.
        binding.appBarHome.contentMain.webView?.setDownloadListener(DownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            // hand the download url to an external app
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url)
            try {
                startActivity(i)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(activity, "No app can open this download", Toast.LENGTH_SHORT).show()
            }
        })

        // A fixed string replaces the WebView's default user agent, so the site receives it
        // instead of the device's own.
        binding.appBarHome.contentMain.webView?.settings?.userAgentString =
            "Mozilla/5.0 (Linux; Android 10; Redmi Note 8 Pro) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/" +
                    "91.0.4472.88 Mobile Safari/537.36"
        val cookieManager = CookieManager.getInstance()
        // Third-party cookies are allowed for this WebView only, through the process-wide
        // CookieManager.
        cookieManager.setAcceptThirdPartyCookies(binding.appBarHome.contentMain.webView, true)
        currentUrl = url
        binding.appBarHome.contentMain.webView.loadUrl(url)

    }


    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

    }

    /**
     * Refresh webview page.
     */

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        var flag = false
        // Refresh reloads the current page and consumes the event. Any other item falls through to
        // super.
        when (item.itemId) {
            R.id.refresh -> {
                binding.appBarHome.contentMain.webView.reload()
                flag = true
            }
            else -> flag = super.onOptionsItemSelected(item)
        }

        return flag
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.home, menu)
        // The first item of the inflated menu has its title replaced with a black "Refresh" span,
        // which overrides the title in the menu XML.
        val item = menu.getItem(0)
        val s = SpannableString("Refresh")
        s.setSpan(ForegroundColorSpan(Color.BLACK), 0, s.length, 0)
        item.setTitle(s)
        // Returning true lets the menu be displayed.
        return true
    }

    /**
     * Handle on back press based on condition.
     */
    override fun onBackPressed() {
        // The chrome client's onBackPressed is called on every back press; true means it left
        // fullscreen video, and that back press ends there.
        val leftFullscreen = webChromeClient?.onBackPressed() == true
        Log.i("123321", "onBackPressed: $leftFullscreen")
        // Otherwise back only walks WebView history. With no history nothing happens and the
        // activity stays open, because super is never called.
        if (!leftFullscreen && binding.appBarHome.contentMain.webView.canGoBack()
        ) {
            binding.appBarHome.contentMain.webView.goBack()
        }
    }


    private fun closeDrawer() {
        // Closes the drawer that slides from the start edge.
        binding.drawerLayout.closeDrawer(GravityCompat.START)
    }

    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        // The drawer closes before any action, including exit.
        closeDrawer();
        when (menuItem.itemId) {
            R.id.exit -> this.finish()
            R.id.feedback -> {
                val uri = Uri.parse("mailto:feedback@contact.example")
                // The mailto SENDTO intent is set as the selector, which limits the chooser to
                // email apps. The SEND intent carries the recipient, the subject and an empty
                // body.
                val intent = Intent(Intent.ACTION_SENDTO).setData(uri)

                val emailIntent = Intent(Intent.ACTION_SEND)
                emailIntent.putExtra(
                    Intent.EXTRA_EMAIL,
                    arrayOf("feedback@contact.example")
                )
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback")

                emailIntent.putExtra(Intent.EXTRA_TEXT, "")

                emailIntent.selector = intent
                startActivity(
                    Intent.createChooser(
                        emailIntent,
                        getString(R.string.send_email)
                    )
                )
            }
            R.id.copyright -> startDialog(
                "Copyright",
                "This is an unofficial app made by an independent developer. This app is not affiliated with Fenix International Limited. ONLYFANS are registered trademarks of Fenix International Limited."
            )
            R.id.desc -> startDialog(
                "Disclaimer",
                "This app is not affiliated with OnlyFans in any way. We are not responsible for the content of OnlyFans or the actions of its users. We are developing this app to get OnlyFans (https://www.onlyfans.com) access instead of web browsing. We recommend that you always use the OnlyFans official website instead app."
            )
            // These items open external pages through startExternalBrowserIntent.
            R.id.privecy_policy -> startExternalBrowserIntent("https://onlyfans.com/privacy")

            R.id.update -> {
                startExternalBrowserIntent("https://www.app-download.example")
            }
            R.id.share -> {
                // Shares a plain-text message with a download link through a chooser.
                val sendIntent = Intent(Intent.ACTION_SEND)
                sendIntent.type = "text/plain"
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                sendIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    "Download OnlyFans app: https://www.app-download.example"
                )
                startActivity(
                    Intent.createChooser(
                        sendIntent,
                        getString(R.string.share_using)
                    )
                )
            }
        }





        // Returning false means NavigationView does not show the tapped item as selected.
        return false
    }


    private fun isOnline(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnectedOrConnecting
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // A result is delivered only when a callback is pending, the intent is non-null and the
        // result is RESULT_OK. The single Uri from dataString is passed as a one-element array,
        // and then the field is cleared.
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage || intent == null || resultCode != RESULT_OK) return
            mUploadMessage!!.onReceiveValue(arrayOf(Uri.parse(intent.dataString)))
            mUploadMessage = null
        }
    }

}
