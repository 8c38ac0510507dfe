package tw.com.pridera.sdk.utility.announcement

import android.app.Activity
import android.app.Dialog
import android.webkit.WebView
import android.webkit.WebViewClient
import android.view.ViewGroup

/**
 * Shows the game's announcement page in a dialog over the activity.
 */
object Announcement {

    enum class OrientationType {
        Portrait
    }

    enum class ScalePercent(val percent: Int) {
        Percent90(90)
    }

    /**
     * Loads url in a WebView, asking for the page in languageCode, in a dialog that takes the given
     * share of the screen's width and height as the orientation lays them out.
     */
    fun show(activity: Activity, url: String, languageCode: String, orientation: OrientationType, scale: ScalePercent, debug: Boolean) {
        // This flag applies to every WebView in the process, not only this one.
        WebView.setWebContentsDebuggingEnabled(debug)
        val webView = WebView(activity)
        webView.webViewClient = WebViewClient()
        webView.settings.javaScriptEnabled = true
        webView.loadUrl(url, mapOf("Accept-Language" to languageCode))

        val metrics = activity.resources.displayMetrics
        // A 1920x1080 screen gives shortSide 1080 and longSide 1920 whichever way the device is
        // held.
        val shortSide = minOf(metrics.widthPixels, metrics.heightPixels)
        val longSide = maxOf(metrics.widthPixels, metrics.heightPixels)
        // The when is exhaustive over OrientationType, so a new orientation value needs its own
        // branch here.
        val (width, height) = when (orientation) {
            OrientationType.Portrait -> Pair(shortSide, longSide)
        }

        val dialog = Dialog(activity)
        dialog.setContentView(webView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        dialog.show()
        // Portrait at Percent90 on a 1080x1920 screen gives 1080*90/100 = 972 by 1920*90/100 =
        // 1728. The division rounds down.
        dialog.window?.setLayout(width * scale.percent / 100, height * scale.percent / 100)
    }
}
