/*
 * Provides property delegates that find child views of an activity, view or RecyclerView holder,
 * plus lazy readers for colors, strings, integers and dimensions. View lookups wrap a finder
 * lambda into a delegate that throws IllegalStateException, naming the id and property, when the
 * view is absent. Resource helpers return Kotlin lazy values, so the resource is read on first
 * access and cached. The owner's context must be usable by then. The ViewBindings object repeats
 * these entry points as @JvmStatic functions, and its Delegate keeps the first view it finds.
 */
package flipboard.gui

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/* Helpers to bind views to properties and resolve resources */
private fun throwViewNotFound(id: Int, desc: KProperty<*>): Nothing = throw IllegalStateException("View ID ${id} for '${desc.name}' not found.")

/**
 * The returned lambda searches whatever ref the delegate is read on, not the activity passed here.
 * The other two finders behave the same way.
 */
private fun activityFinder(activity: Activity): (Activity, Int) -> View? {
    return { ref, id -> ref.findViewById(id) }
}
private fun viewFinder(view: View): (View, Int) -> View? {
    return { ref, id -> ref.findViewById(id) }
}
private fun holderFinder(holder: RecyclerView.ViewHolder): (RecyclerView.ViewHolder, Int) -> View? {
    // Holders have no findViewById, so the search runs on their itemView.
    return { ref, id -> ref.itemView.findViewById(id) }
}

public fun <V: View> Activity.findView(id: Int): ReadOnlyProperty<Activity, V> = findViewOrThrow(id, activityFinder(this));

public fun <V: View> View.findView(id: Int): ReadOnlyProperty<View, V> = findViewOrThrow(id, viewFinder(this));

public fun <V: View> RecyclerView.ViewHolder.findView(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> = findViewOrThrow(id, holderFinder(this))

public fun <V : View> RecyclerView.ViewHolder.findViews(vararg ids: Int): ReadOnlyProperty<RecyclerView.ViewHolder, List<V>> = findViewsOrThrow(ids, holderFinder(this))

/**
 * The cast to V? is unchecked, so a view of the wrong type surfaces only where the value is used.
 * A null result throws with the property's name, for example "for 'title' not found."
 */
private fun <T,V: View> findViewOrThrow(id: Int, find: (T, Int) -> View?) = LazyValue<T, V>(initializer = { ref, desc -> find(ref, id) as V? ?: throwViewNotFound(id, desc) })

/**
 * Ids are looked up in the order given, so the list matches the argument order. The first missing
 * id throws, naming that id and the whole list property.
 */
private fun <T,V: View> findViewsOrThrow(ids: IntArray, find: (T, Int) -> View?) = LazyValue<T, List<V>>(initializer = { ref, desc ->
    ids.map { find(ref, it) as V? ?: throwViewNotFound(it, desc) }

})


/**
 * The context is read on first access, not when the delegate is created.
 */
fun View.colorRes(id: Int) = lazy { ContextCompat.getColor(context, id) }

fun RecyclerView.ViewHolder.colorRes(id: Int) = lazy { ContextCompat.getColor(itemView.context, id) }

fun Context.colorRes(id: Int) = lazy { ContextCompat.getColor(this, id) }

fun Resources.dimenPixelSize(id: Int) = lazy { this.getDimensionPixelSize(id) }

fun Context.dimenPixelSize(id: Int) = lazy { this.getResources().getDimensionPixelSize(id) }

fun View.dimenPixelSize(id: Int) = lazy { this.getResources().getDimensionPixelSize(id) }

/**
 * Reads through itemView, so the holder's view must exist by the first read.
 */
fun RecyclerView.ViewHolder.dimenPixelSize(id: Int) = lazy { this.itemView.resources.getDimensionPixelSize(id) }

fun Context.intRes(id: Int) = lazy { this.getResources().getInteger(id) }

fun View.stringRes(id: Int) = lazy { this.getResources().getString(id) }

fun RecyclerView.ViewHolder.stringRes(id: Int) = lazy { this.itemView.resources.getString(id) }

fun Context.stringRes(id: Int) = lazy { this.getString(id) }

/*
 * The names the views, holders and activities bind their properties with. Views are found on
 * first read (see findView); resources are read on first read and cached.
 */
fun <V : View> Activity.bindView(id: Int): ReadOnlyProperty<Activity, V> = findView(id)

fun <V : View> View.bindView(id: Int): ReadOnlyProperty<View, V> = findView(id)

fun <V : View> RecyclerView.ViewHolder.bindView(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> = findView(id)

/**
 * Without a distinct JVM name, this would compile to the same static signature,
 * bindView(ViewHolder, int), as the extension on ViewHolder above.
 */
@JvmName("bindViewOfHolder")
fun <V : View> bindView(holder: RecyclerView.ViewHolder, id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> = holder.findView(id)

/**
 * Same reason as above: renamed to avoid clashing with the View.bindView extension's static
 * signature.
 */
@JvmName("bindViewOfView")
fun <V : View> bindView(view: View, id: Int): ReadOnlyProperty<View, V> = view.findView(id)

fun <V : View> RecyclerView.ViewHolder.bindViews(vararg ids: Int): ReadOnlyProperty<RecyclerView.ViewHolder, List<V>> = findViews(*ids)

fun <V : View> View.bind(id: Int): ReadOnlyProperty<View, V> = findView(id)

fun <V : View> RecyclerView.ViewHolder.bind(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> = findView(id)

fun <V : View> View.lazyBind(id: Int): ReadOnlyProperty<View, V> = findView(id)

fun View.bindColor(id: Int) = colorRes(id)

fun RecyclerView.ViewHolder.bindColor(id: Int) = colorRes(id)

fun Context.bindColor(id: Int) = colorRes(id)

fun View.bindString(id: Int) = stringRes(id)

fun RecyclerView.ViewHolder.bindString(id: Int) = stringRes(id)

fun Context.bindString(id: Int) = stringRes(id)

fun Context.bindInteger(id: Int) = intRes(id)

/**
 * Pixel size of a dimension resource; an integer resource (some callers bind limits such as a
 * maximum length this way) is read as its integer value.
 */
private fun dimenOrInteger(resources: Resources, id: Int): Int {
    // resolveRefs is true, so a resource that points to another resource is followed to its final
    // type before the check.
    val value = TypedValue()
    resources.getValue(id, value, true)
    // A dimension such as 16dp becomes pixels through getDimensionPixelSize. Any other type goes
    // to getInteger.
    return if (value.type == TypedValue.TYPE_DIMENSION) resources.getDimensionPixelSize(id) else resources.getInteger(id)
}

fun View.bindDimen(id: Int) = lazy { dimenOrInteger(resources, id) }

fun RecyclerView.ViewHolder.bindDimen(id: Int) = lazy { dimenOrInteger(itemView.resources, id) }

fun Context.bindDimen(id: Int) = lazy { dimenOrInteger(resources, id) }

/**
 * Renamed for the same clash as bindView: it would otherwise share a static signature with
 * Context.bindDimen.
 */
@JvmName("bindDimenOfContext")
fun bindDimen(context: Context, id: Int) = context.bindDimen(id)

/**
 * The same bindings for callers that name the owner explicitly.
 */
object ViewBindings {

    /**
     * A view found on first read under its id and kept.
     */
    class Delegate<V : View>(private val find: () -> View?, private val id: Int) : ReadOnlyProperty<Any?, V> {
        /**
         * Null until the first successful read. A failed lookup throws and caches nothing, so the
         * next read searches again.
         */
        private var view: V? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): V {
            // Once found, the same instance is returned, and find is never called again, even if
            // the hierarchy changes.
            view?.let { return it }
            // The cast is unchecked, so a view of another type is only caught where it is used.
            @Suppress("UNCHECKED_CAST")
            val found = find() as V? ?: throwViewNotFound(id, property)
            view = found
            return found
        }
    }

    @JvmStatic
    fun <V : View> bindView(view: View, id: Int): Delegate<V> = Delegate({ view.findViewById<View>(id) }, id)

    @JvmStatic
    fun <V : View> bindView(holder: RecyclerView.ViewHolder, id: Int): Delegate<V> = Delegate({ holder.itemView.findViewById<View>(id) }, id)

    @JvmStatic
    fun <V : View> bindView(activity: Activity, id: Int): Delegate<V> = Delegate({ activity.findViewById<View>(id) }, id)

    @JvmStatic
    fun <V : View> bind(view: View, id: Int): Delegate<V> = bindView(view, id)

    @JvmStatic
    fun bindDimen(view: View, id: Int): Lazy<Int> = view.bindDimen(id)

    // The context is read at first access of the lazy value, not here.
    @JvmStatic
    fun lazyColor(context: Context, id: Int): Lazy<Int> = context.colorRes(id)

    @JvmStatic
    fun lazyContextString(context: Context, id: Int): Lazy<String> = context.stringRes(id)

    @JvmStatic
    fun lazyDimen(resources: Resources, id: Int): Lazy<Int> = resources.dimenPixelSize(id)

    @JvmStatic
    fun lazyDimensionPixelSize(context: Context, id: Int): Lazy<Int> = context.dimenPixelSize(id)

    @JvmStatic
    fun lazyString(view: View, id: Int): Lazy<String> = view.stringRes(id)

    // Resolves the same way as lazyString, through the view's resources.
    @JvmStatic
    fun lazyViewString(view: View, id: Int): Lazy<String> = view.stringRes(id)
}
