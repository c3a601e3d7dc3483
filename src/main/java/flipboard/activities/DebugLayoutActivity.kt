/*
 * Shows a debug list of page templates from PageTemplateAdapter, which supplies the items and also
 * handles item clicks. On tablets the list view in a freshly inflated settings_screen layout is
 * replaced by a two-column GridView. On phones that list view is kept and wired to the adapter.
 * The toolbar is titled "Layout templates".
 */
package flipboard.activities

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ListView
import flipboard.resources.R
import flipboard.service.FlipboardManager

class DebugLayoutActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_screen)
        val context = this

        // A second, separate copy of the layout is inflated. It replaces the content set above
        // when setContentView runs at the end.
        val layout = View.inflate(context, R.layout.settings_screen,
                null) as ViewGroup
        // fall back to listview on smartphones
        val adapter = PageTemplateAdapter(this)

        val fm = FlipboardManager.instance
        if (fm.isTablet) {
            val old = layout.findViewById<View>(R.id.settings_listview)
            // The list view is removed so that only the grid shows. The grid is added last in the
            // layout.
            layout.removeView(old)

            val gridView = GridView(context)
            gridView.adapter = adapter
            gridView.numColumns = 2
            gridView.onItemClickListener = adapter
            layout.addView(gridView)
        } else {
            val listView = layout
                    .findViewById<ListView>(R.id.settings_listview)
            listView.adapter = adapter
            listView.onItemClickListener = adapter
        }

        val toolbar = getToolbar()
        toolbar.setTitle("Layout templates")

        setContentView(layout)
    }

    override fun getScreenName(): String {
        return "debug_layout"
    }
}
