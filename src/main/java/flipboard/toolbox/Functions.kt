package flipboard.toolbox

import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.support.annotation.ColorInt
import android.support.annotation.DrawableRes
import android.support.annotation.ColorRes
import android.text.Html
import android.text.Spanned
import android.widget.TextView
import flipboard.json.Json
import rx.Observable

@ColorInt
fun getColor(context: Context, @ColorRes id: Int): Int = context.getColorCompat(id)

/**
 * The map stored under the key; throws when there is none.
 */
@Suppress("UNCHECKED_CAST")
fun Map<String, *>.getMap(key: String): Map<String, Any> = Util.getMap(this as Map<String, Any>, key)

/**
 * The boolean stored under the key, or the default when the key is absent.
 */
fun Map<String, *>.getBoolean(key: String, default: Boolean): Boolean = Util.getBoolean(this, key, default)

/**
 * The string stored under the key, or the default when the key is absent.
 */
@Suppress("UNCHECKED_CAST")
fun Map<String, *>.getString(key: String, default: String?): String? = Util.getString(this as Map<String, Any>, key, default)

fun <T> Collection<T>?.isNotNullOrEmpty(): Boolean = isNotEmpty(this)

/**
 * Runs the action for the first item only, once per subscription.
 */
fun <T> Observable<T>.doOnFirst(action: (T) -> Unit): Observable<T> = Observable.defer {
    // defer builds a new flag for each subscriber, so every subscription sees its own first item.
    // A flag shared outside defer would fire only for the first subscriber ever.
    var first = true
    doOnNext {
        // Later items pass through untouched. An empty stream never calls the action, and an error
        // before the first item skips it too.
        if (first) {
            first = false
            action(it)
        }
    }
}

@Suppress("DEPRECATION")
fun String.toSpanned(): Spanned = Html.fromHtml(this)

/**
 * The object as indented JSON.
 */
fun Any.toPrettyJson(): String = Util.formatJson(Json.toJson(this))

// The extensions of this package in call form, for callers that pass the receiver first.

fun <T> observeOnMain(observable: Observable<T>): Observable<T> = observable.observeOnMain()

fun <T> subscribeOnIo(observable: Observable<T>): Observable<T> = observable.subscribeOnIo()

fun setTextOrHide(view: TextView, text: CharSequence?) = view.setTextOrHide(text)

fun getStringPref(preferences: SharedPreferences, key: String): String? = preferences.getStringPref(key)

fun getStringSetPref(preferences: SharedPreferences, key: String): Set<String>? = preferences.getStringSetPref(key)

fun booleanPref(preferences: SharedPreferences, key: String?, default: Boolean): PrefProperty<Boolean> =
        preferences.booleanPref(key, default)

fun getDrawableOrThrow(context: Context, @DrawableRes drawableId: Int): Drawable = context.getDrawableOrThrow(drawableId)

fun containsText(text: CharSequence?, other: CharSequence, ignoreCase: Boolean): Boolean = text.containsText(other, ignoreCase)

fun resolveThemeAttribute(context: Context, attr: Int): Int = context.resolveThemeAttribute(attr)

fun longPref(preferences: SharedPreferences, key: String? = null, default: Long = -1L): PrefProperty<Long> =
        preferences.longPref(key, default)
