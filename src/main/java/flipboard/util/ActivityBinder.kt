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
    return this.compose(LifecycleBindings.bindUntilActivityDestroy(bindable))
}


/**
 * Same as bindToActivity, but it ends when the given view is destroyed.
 */
fun <T> Observable<T>.bindToView(bindable: View): Observable<T> {
    return this.compose(LifecycleBindings.bindUntilViewDestroy<T>(bindable))
}

fun <T> Observable<T>.bindToBindable(bindable: BaseFragment): Observable<T> {
    return this.compose(LifecycleBindings.bindUntilFragmentDestroy(bindable))
}

/**
 * Ends the subscription when the view is destroyed (detached from its window).
 */
fun <T> Observable<T>.bindTo(view: View): Observable<T> = bindToView(view)

/**
 * Ends the subscription when the activity is destroyed.
 */
fun <T> Observable<T>.bindTo(activity: FlipboardActivity): Observable<T> = bindToActivity(activity)

/**
 * Ends the subscription when the fragment is destroyed.
 */
fun <T> Observable<T>.bindTo(fragment: BaseFragment): Observable<T> = bindToBindable(fragment)

fun <T> Observable<T>.bind(activity: FlipboardActivity): Observable<T> = bindToActivity(activity)

@JvmName("bindToViewOf")
fun <T> Observable<T>.bind(view: View): Observable<T> = bindToView(view)

fun <T> bind(observable: Observable<T>, view: View): Observable<T> = observable.bindToView(view)

fun <T> Observable<T>.bindActivity(activity: FlipboardActivity): Observable<T> = bindToActivity(activity)

/**
 * The activity that the view is shown in; throws when it is not a FlipboardActivity.
 */
fun View.bind(): FlipboardActivity = getActivity()

val View.activity: FlipboardActivity
    @JvmName("activityOfView") get() = getActivity()

val View.activityBinder: FlipboardActivity get() = getActivity()

@JvmName("activityOfThis")
fun View.activityOf(): FlipboardActivity = getActivity()

fun activityOf(view: View): FlipboardActivity = view.getActivity()

@JvmName("findActivityOfThis")
fun View.findActivity(): FlipboardActivity = getActivity()

fun findActivity(view: View): FlipboardActivity = view.getActivity()

fun activityFor(view: View): FlipboardActivity = view.getActivity()

fun activityFromContext(view: View): FlipboardActivity = view.getActivity()

fun View.activityOrNull(): FlipboardActivity = getActivity()

/**
 * Calls made from the view tree by name, for callers that write ActivityBinder.x(...).
 */
object ActivityBinder {
    @JvmStatic
    fun getActivity(view: View): FlipboardActivity = view.getActivity()

    @JvmStatic
    fun findActivity(view: View): FlipboardActivity = view.getActivity()

    @JvmStatic
    fun activityOf(view: View): FlipboardActivity = view.getActivity()

    @JvmStatic
    fun <T> bind(observable: Observable<T>, view: View): Observable<T> = observable.bindToView(view)

    @JvmStatic
    fun <T> bindView(observable: Observable<T>, view: View): Observable<T> = observable.bindToView(view)

    @JvmStatic
    fun <T> bindToView(observable: Observable<T>, view: View): Observable<T> = observable.bindToView(view)

    @JvmStatic
    fun <T> bindTo(observable: Observable<T>, activity: FlipboardActivity): Observable<T> = observable.bindToActivity(activity)

    @JvmStatic
    fun <T> bindToActivity(observable: Observable<T>, activity: FlipboardActivity): Observable<T> = observable.bindToActivity(activity)
}
