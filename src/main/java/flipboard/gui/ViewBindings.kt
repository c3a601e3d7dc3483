package flipboard.gui

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/* Helpers to bind views to properties and resolve resources */
private fun throwViewNotFound(id: Int, desc: KProperty<*>): Nothing = throw IllegalStateException("View ID ${id} for '${desc.name}' not found.")

/**
 * The lookup runs on the object handed in when the property is read, not at creation.
 */
private fun activityFinder(activity: Activity): (Activity, Int) -> View? {
    return { ref, id -> ref.findViewById(id) }
}
private fun viewFinder(view: View): (View, Int) -> View? {
    return { ref, id -> ref.findViewById(id) }
}
private fun holderFinder(holder: RecyclerView.ViewHolder): (RecyclerView.ViewHolder, Int) -> View? {
    return { ref, id -> ref.itemView.findViewById(id) }
}

public fun <V: View> Activity.findView(id: Int): ReadOnlyProperty<Activity, V> = findViewOrThrow(id, activityFinder(this));

public fun <V: View> View.findView(id: Int): ReadOnlyProperty<View, V> = findViewOrThrow(id, viewFinder(this));

public fun <V: View> RecyclerView.ViewHolder.findView(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> = findViewOrThrow(id, holderFinder(this))

public fun <V : View> RecyclerView.ViewHolder.findViews(vararg ids: Int): ReadOnlyProperty<RecyclerView.ViewHolder, List<V>> = findViewsOrThrow(ids, holderFinder(this))

/**
 * The view is looked up on first read via LazyValue. A missing id throws IllegalStateException
 * naming the id and property. The cast to V is unchecked, so a wrong view type fails only where
 * the value is used.
 */
private fun <T,V: View> findViewOrThrow(id: Int, find: (T, Int) -> View?) = LazyValue<T, V>(f = { ref, desc -> find(ref, id) as V? ?: throwViewNotFound(id, desc) })

/**
 * The result follows the order of ids. The first missing id throws, and no partial list is
 * returned.
 */
private fun <T,V: View> findViewsOrThrow(ids: IntArray, find: (T, Int) -> View?) = LazyValue<T, List<V>>(f = { ref, desc ->
    ids.map { find(ref, it) as V? ?: throwViewNotFound(it, desc) }

})


/**
 * Resolved on first read and cached, so it can be declared as a property initializer before
 * resources are needed.
 */
fun View.colorRes(id: Int) = lazy { ContextCompat.getColor(context, id) }

fun RecyclerView.ViewHolder.colorRes(id: Int) = lazy { ContextCompat.getColor(itemView.context, id) }

fun Context.colorRes(id: Int) = lazy { ContextCompat.getColor(this, id) }

fun Resources.dimenPixelSize(id: Int) = lazy { this.getDimensionPixelSize(id) }

fun Context.dimenPixelSize(id: Int) = lazy { this.getResources().getDimensionPixelSize(id) }

fun View.dimenPixelSize(id: Int) = lazy { this.getResources().getDimensionPixelSize(id) }

fun RecyclerView.ViewHolder.dimenPixelSize(id: Int) = lazy { this.itemView.resources.getDimensionPixelSize(id) }

fun Context.intRes(id: Int) = lazy { this.getResources().getInteger(id) }

fun View.stringRes(id: Int) = lazy { this.getResources().getString(id) }

fun RecyclerView.ViewHolder.stringRes(id: Int) = lazy { this.itemView.resources.getString(id) }

fun Context.stringRes(id: Int) = lazy { this.getString(id) }
