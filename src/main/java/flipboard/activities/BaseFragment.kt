package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import com.trello.rxlifecycle.android.FragmentEvent
import flipboard.core.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.toolbox.events.FragmentLifecycleProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import rx.Observable
import rx.subjects.BehaviorSubject

/**
 * The base Fragment class for all fragments in this app. It has two primary purposes:
 *
 * 1. Exposes [fragmentLifecycle] of the Fragment through an [rx.Observable] using the [FragmentLifecycleProvider] interface.
 * 2. Provides common functionality for all fragments.
 */
open class BaseFragment : Fragment(), FragmentLifecycleProvider {
    /**
     * Emits each lifecycle event as it happens; subscribers only see the events that come after
     * they subscribe.
     */
    private val lifecycleSubject = BehaviorSubject.create<FragmentEvent>()
    private var detached = false  // never read
    
    override fun fragmentLifecycle(): Observable<FragmentEvent> =
            lifecycleSubject.asObservable().onBackpressureBuffer()

    override fun startActivity(intent: Intent) {
        // Sets the marker only when the caller has not set it already, so a value chosen by the
        // caller is kept.
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true)
        }
        super.startActivity(intent)
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true)
        }
        super.startActivityForResult(intent, requestCode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleSubject.onNext(FragmentEvent.CREATE)
    }

    override fun onViewCreated(view : View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lifecycleSubject.onNext(FragmentEvent.CREATE_VIEW)
        // Everything below, the toolbar menu wiring, is skipped whenever hasOptionsMenu() returns false.
        if (!hasOptionsMenu()) return

        // Setting the on click listener here allows the fragments to not worry about the listener.
        // They can override onOptionsItemSelected like normal and not think about it further.
        val toolbar = view.findViewById<FLToolbar?>(R.id.toolbar)
                ?: requireFlipboardActivity().toolbar
        toolbar?.setOnMenuItemClickListener(::onOptionsItemSelected)
    }

    override fun onStart() {
        super.onStart()
        lifecycleSubject.onNext(FragmentEvent.START)
    }

    override fun onStop() {
        // Teardown events are sent before the super call, while setup events are sent after it, so
        // subscribers react while the fragment is still in a usable state.
        lifecycleSubject.onNext(FragmentEvent.STOP)
        super.onStop()
    }

    override fun onDestroyView() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY_VIEW)
        super.onDestroyView()
    }

    override fun onDestroy() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY)
        super.onDestroy()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        detached = false
        lifecycleSubject.onNext(FragmentEvent.ATTACH)
    }

    override fun onDetach() {
        detached = true
        lifecycleSubject.onNext(FragmentEvent.DETACH)
        super.onDetach()
    }

    /**
     * Get the FlipboardActivity associated with the fragment.
     */
    val flipboardActivity: FlipboardActivity? get() = activity as? FlipboardActivity

    /**
     * Throws if the fragment is not attached to a FlipboardActivity.
     */
    fun requireFlipboardActivity(): FlipboardActivity = activity as FlipboardActivity

    /**
     * Bundle argument delegate.
     * Boolean version.
     */
    class BooleanArgument(private val name: String? = null) : ReadOnlyProperty<Fragment, Boolean> {
        /**
         * Throws if the fragment has no arguments; when the key is missing, getBoolean gives
         * false.
         */
        override fun getValue(thisRef: Fragment, property: KProperty<*>): Boolean =
                thisRef.arguments!!.getBoolean(name ?: property.name)
    }

    /**
     * Bundle argument delegate.
     * String version.
     */
    class StringArgument(private val name: String? = null) : ReadOnlyProperty<Fragment, String?> {
        /**
         * Throws if the fragment has no arguments; when the key is missing, getString gives null.
         */
        override fun getValue(thisRef: Fragment, property: KProperty<*>): String? =
                thisRef.arguments!!.getString(name ?: property.name)
    }
}
