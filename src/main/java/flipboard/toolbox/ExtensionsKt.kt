/*
 * Small extensions used across the app: null-or-hide helpers for collections, text and views,
 * one-shot Intent extras, SharedPreferences and theme lookups, RxJava scheduler shortcuts and
 * linear interpolation. The functions stand alone; the Float receiver forms of lerp and
 * inverseLerp just forward to the top-level ones.
 */
package flipboard.toolbox

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Build
import android.support.annotation.ColorInt
import android.support.annotation.ColorRes
import android.support.annotation.DrawableRes
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.util.Locale
import rx.Emitter
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

val <T : Collection<*>> T.nullIfEmpty : T? get () = if (isEmpty()) null else this

fun <T> isNotEmpty(collection: Collection<T>?) : Boolean = collection != null && collection.isNotEmpty()

val <T : CharSequence> T.nullIfBlank : T? get () = if (isBlank()) null else this

fun CharSequence?.containsText(other: CharSequence, ignoreCase: Boolean = false): Boolean =
        this != null && contains(other, ignoreCase)

fun TextView.setTextOrHide(text: CharSequence?) {
    setText(text)
    // Text of only spaces also hides the view, though it is still set on it.
    visibility = if (text == null || text.isBlank()) {
        View.GONE
    } else {
        View.VISIBLE
    }
}

fun ImageView.setDrawableOrHide(drawable: Drawable?) {
    visibility = if (drawable == null) View.GONE else View.VISIBLE
    setImageDrawable(drawable)
}

fun Context.getStringOrNull(resId: Int): String? {
    return if (resId == 0) {
        null
    } else {
        getString(resId)
    }
}

/**
 * The extra is removed after reading, so a second call on the same Intent returns the default.
 */
fun Intent.consumeIntExtra(name: String, default: Int): Int {
    val value = getIntExtra(name, default)
    removeExtra(name)
    return value
}

fun Intent.consumeStringExtra(key: String): String? {
    val value = getStringExtra(key)
    removeExtra(key)
    return value
}

fun SharedPreferences.getStringPref(key: String) = getString(key, null)

fun SharedPreferences.getStringSetPref(key: String) = getStringSet(key, null)

fun <T> Observable<T>.subscribeOnMain(): Observable<T> = subscribeOn(AndroidSchedulers.mainThread())

fun <T> Observable<T>.subscribeOnIo(): Observable<T> = subscribeOn(Schedulers.io())

fun <T> Observable<T>.subscribeOnComputation(): Observable<T> = subscribeOn(Schedulers.computation())

fun <T> Observable<T>.observeOnMain(): Observable<T> = observeOn(AndroidSchedulers.mainThread())

fun <T> Observable<T>.observeOnIo(): Observable<T> = observeOn(Schedulers.io())

fun <T> Observable<T>.observeOnComputation(): Observable<T>  = observeOn(Schedulers.computation())

/**
 * Only the first 20 characters of each string are searched for in the other, ignoring case:
 * "Breaking news today" and "breaking NEWS" give false, since the second occurs in the first. Null
 * for either gives false.
 */
fun neitherContainsOther(s1: String?, s2: String?): Boolean = if (s1 != null && s2 != null) {
    !s2.contains(s1.take(20), ignoreCase = true)
            && !s1.contains(s2.take(20), ignoreCase = true)
} else {
    false
}

/**
 * The backpressure mode decides what happens when the emitter produces faster than the subscriber
 * consumes.
 */
fun <T> createObservable(backpressure: Emitter.BackpressureMode, emitter: (Emitter<T>) -> Unit): Observable<T> =
        Observable.create({ emitter(it) }, backpressure)

fun Context.getColorCompat(@ColorRes id: Int) = ContextCompat.getColor(this, id)

@ColorInt
fun Context.resolveThemeAttribute(attr: Int): Int {
    val typedValue = TypedValue()
    // Passing true follows references so data holds the final value, such as a color int.
    theme.resolveAttribute(attr, typedValue, true)
    return typedValue.data
}

fun Context.getThemeBoolean(attr: Int, default: Boolean = false): Boolean {
    val typedValue = TypedValue()
    theme.resolveAttribute(attr, typedValue, true)
    // The attribute is resolved to a resource id, then the same attribute is read from that
    // resource; recycle hands the TypedArray back for reuse.
    val typedArray = obtainStyledAttributes(typedValue.resourceId, intArrayOf(attr))
    val value = typedArray.getBoolean(0, default)
    typedArray.recycle()
    return value
}

/**
 * Throws NullPointerException when ContextCompat returns null instead of giving callers a nullable
 * Drawable.
 */
fun Context.getDrawableOrThrow(@DrawableRes drawableId: Int): Drawable = ContextCompat.getDrawable(this, drawableId)!!

@Suppress("DEPRECATION")
fun Configuration.getLocale(): Locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    locales[0]
} else {
    locale
}

/**
 * Fraction 0 gives a, 1 gives b, and values outside 0..1 extrapolate: lerp(0.25f, 10f, 20f) =
 * 12.5.
 */
fun lerp(fraction: Float, a: Float, b: Float): Float = a + fraction * (b - a)

@Suppress("NOTHING_TO_INLINE")
inline fun inverseLerp(value: Float, a: Float, b: Float): Float = (value - a) / (b - a)

/**
 * The same as lerp(this, a, b), with the fraction as receiver.
 */
@JvmName("lerpFrom")
fun Float.lerp(a: Float, b: Float): Float = lerp(this, a, b)

/**
 * The same as inverseLerp(this, a, b), with the value as receiver.
 */
@JvmName("inverseLerpFrom")
fun Float.inverseLerp(a: Float, b: Float): Float = inverseLerp(this, a, b)
