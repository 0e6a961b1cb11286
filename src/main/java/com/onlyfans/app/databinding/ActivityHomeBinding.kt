/*
 * Wraps the home screen's inflated view tree. inflate builds a DrawerLayout from activity_home.
 * Each constructor then looks up its views by id once, nesting the app bar binding and, inside
 * that, the content binding, so the WebView is reached as appBarHome.contentMain.webView. Nothing
 * here checks for a missing id or a different view type.
 */
package com.onlyfans.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.onlyfans.app.R

// View bindings of layout/activity_home, layout/app_bar_home and layout/content_main, written the
// way view binding generates them, since nothing in this build generates them.
class ActivityHomeBinding private constructor(val root: DrawerLayout) {
    val appBarHome = AppBarHomeBinding(root.findViewById(R.id.appBarHome))
    /**
     * findViewById also matches the view it is called on, so this is root itself when the root
     * carries this id.
     */
    val drawerLayout: DrawerLayout = root.findViewById(R.id.drawerLayout)
    val navView: NavigationView = root.findViewById(R.id.navView)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            ActivityHomeBinding(inflater.inflate(R.layout.activity_home, null, false) as DrawerLayout)
    }
}

class AppBarHomeBinding(val root: LinearLayout) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val contentMain = ContentMainBinding(root.findViewById(R.id.contentMain))
}

class ContentMainBinding(val root: FrameLayout) {
    val nonVideoLayout: FrameLayout = root.findViewById(R.id.nonVideoLayout)
    val webView: WebView = root.findViewById(R.id.webView)
    val progressIndicator: View = root.findViewById(R.id.progressIndicator)
    val videoLayout: ViewGroup = root.findViewById(R.id.videoLayout)
}
