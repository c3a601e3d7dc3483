package flipboard.util

import android.view.View
import flipboard.activities.BaseFragment
import flipboard.activities.FlipboardActivity
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.events.LifecycleBindings
import rx.Observable

/**
 * The cast throws if the context does not resolve to a FlipboardActivity.
 */
fun View.getActivity(): FlipboardActivity {
    return DisplayUtil.findActivity(context) as FlipboardActivity
}

/**
 * Decorates an Observable to only be valid until the given activity is destroyed.
 */
fun <T> Observable<T>.bindToActivity(bindable: FlipboardActivity): Observable<T> {
    return this.a(LifecycleBindings.bindUntilActivityDestroy(bindable))
}


/**
 * Same as bindToActivity, but it ends when the given view is destroyed.
 */
fun <T> Observable<T>.bindToView(bindable: View): Observable<T> {
    return this.a(LifecycleBindings.bindUntilViewDestroy<T>(bindable))
}

fun <T> Observable<T>.bindToBindable(bindable: BaseFragment): Observable<T> {
    return this.a(LifecycleBindings.bindUntilFragmentDestroy(bindable))
}
