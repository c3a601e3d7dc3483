/*
 * Hosts a single GenericPresenter chosen by an integer type extra, which createIntent and start
 * set. onCreate picks ChangePasswordView for TYPE_CHANGE_PASSWORD. Any other type is reported to
 * CrashReporter and replaced by a placeholder presenter with an empty view. The presenter decides
 * whether the toolbar and title show, supplies the view placed in fragment_container and sets
 * interactionEnabled. Activity results and the screen name are forwarded to it.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.gui.actionbar.FLToolbar
import flipboard.resources.R
import flipboard.util.CrashReporter

class GenericActivity : FlipboardActivity() {
    private var presenter: GenericPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = when (intent.getIntExtra(KEY_TYPE, TYPE_INVALID)) {
            TYPE_CHANGE_PASSWORD -> ChangePasswordView(this)
            else -> {
                // A missing extra reads as TYPE_INVALID and lands here too.
                CrashReporter.reportException(IllegalArgumentException("Invalid presenter type for GenericActivity"))
                object : GenericPresenter {
                    @SuppressLint("InflateParams")
                    val emptyView: View = LayoutInflater.from(this@GenericActivity).inflate(R.layout.generic_empty, null)
                    override fun getPresenterName(): String = "empty_generic_presenter"

                    override fun getView(): View = emptyView
                }
            }
        }

        // presenter was assigned just above, so the non-null assertions here cannot fail.
        if (presenter!!.shouldShowToolbar()) {
            setContentView(R.layout.fragment_container_with_toolbar)
            val toolbar = findViewById<FLToolbar>(R.id.toolbar)
            setupToolbar(toolbar)
            // A blank title leaves the toolbar's existing title unchanged.
            presenter!!.getTitle().run {
                if (!isBlank()) {
                    toolbar.setTitle(this)
                }
            }
        } else {
            setContentView(R.layout.fragment_container)
        }
        // The presenter's getFragment result, true by default, sets interactionEnabled.
        interactionEnabled = presenter!!.getFragment()
        findViewById<ViewGroup>(R.id.fragment_container).addView(presenter!!.getView())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded only after the superclass has handled the result.
        presenter?.handleActivityResult(requestCode, resultCode, data)
    }

    override fun getScreenName(): String {
        // Falls back to "unknown_generic" if no presenter has been set yet.
        return presenter?.getPresenterName() ?: "unknown_generic"
    }

    /**
     * Defaults show the toolbar, return true from getFragment, use an empty title and ignore
     * activity results. Implementers must supply a presenter name and a view.
     */
    interface GenericPresenter {
        fun shouldShowToolbar(): Boolean = true

        fun getFragment(): Boolean = true

        fun getTitle(): String = ""

        fun getPresenterName(): String

        fun getView(): View

        fun handleActivityResult(
                requestCode: Int,
                resultCode: Int,
                data: Intent?
        ) { /* do nothing */
        }
    }

    companion object {
        private const val KEY_TYPE = "extra_type"
        const val TYPE_INVALID = -1
        const val TYPE_CHANGE_PASSWORD = 0

        fun createIntent(context: Context, type: Int): Intent {
            val intent = Intent(context, GenericActivity::class.java)
            intent.putExtra(KEY_TYPE, type)
            return intent
        }

        fun start(context: Context, type: Int) {
            context.startActivity(createIntent(context, type))
        }
    }
}
