/*
 * Shows the bundled licenses page by loading a local HTML asset into a WebView built in code;
 * callers get instances through newInstance.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

class LicensesFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The WebView is built from the hosting activity, so this needs the fragment to be
        // attached.
        val web = WebView(activity)
        web.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        web.loadUrl("file:///android_asset/licenses.html")
        return web
    }

    companion object Factory {

        @JvmStatic
        fun newInstance(): LicensesFragment = LicensesFragment()
    }
}
