/*
 * The callback WebView passes to onShowCustomView is kept as the sign that a video is open.
 * onHideCustomView, reached from the page or from onBackPressed, swaps the layouts back and only
 * then answers WebView through that callback. The listener given to setOnToggledFullscreen hears
 * of each change after the views are swapped.
 */
package renrizo.the.android.mania

import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView

// Plays the page's video fullscreen: the video's view goes into videoLayout, which is shown in
// place of nonVideoLayout until the page or back leaves fullscreen.
open class VideoEnabledWebChromeClient(
    private val nonVideoLayout: View,
    private val videoLayout: ViewGroup,
    private val loadingView: View,
    webView: WebView
) : WebChromeClient() {

    interface ToggledFullscreenCallback {
        fun toggledFullscreen(fullscreen: Boolean)
    }

    private var toggledFullscreenCallback: ToggledFullscreenCallback? = null
    private var videoViewCallback: CustomViewCallback? = null

    fun setOnToggledFullscreen(callback: ToggledFullscreenCallback) {
        toggledFullscreenCallback = callback
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        videoViewCallback = callback
        videoLayout.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        videoLayout.visibility = View.VISIBLE
        // INVISIBLE rather than GONE keeps the page's layout and size while the video covers it.
        nonVideoLayout.visibility = View.INVISIBLE
        toggledFullscreenCallback?.toggledFullscreen(true)
    }

    override fun onHideCustomView() {
        // With no video open this returns at once, so a repeated hide does nothing.
        val callback = videoViewCallback ?: return
        videoViewCallback = null
        videoLayout.visibility = View.GONE
        // Removing the video's view leaves the layout empty for the next show.
        videoLayout.removeAllViews()
        nonVideoLayout.visibility = View.VISIBLE
        callback.onCustomViewHidden()
        toggledFullscreenCallback?.toggledFullscreen(false)
    }

    override fun getVideoLoadingProgressView(): View = loadingView

    // True when a fullscreen video was open and back has closed it.
    fun onBackPressed(): Boolean {
        if (videoViewCallback == null) return false
        onHideCustomView()
        return true
    }
}
