/*
 * Abstract source of pages for a pager. Subclasses report the page count, create and destroy a
 * page object for a position, and say which view belongs to which object. Optional hooks bracket
 * each update pass and save or restore state. Data changes reach registered observers through one
 * shared DataSetObservable.
 */
package flipboard.flip

import android.database.DataSetObservable
import android.database.DataSetObserver
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup

abstract class PagerAdapter {
    private val dataSetObservable = DataSetObservable()

    abstract fun getCount(): Int

    /**
     * Returning -1 by default means every existing page keeps its place when observers are told
     * the data changed.
     */
    open fun getItemPosition(obj: Any): Int {
        // position unchanged
        return -1
    }

    open fun startUpdate(container: ViewGroup) {}

    abstract fun instantiateItem(container: ViewGroup, position: Int): Any

    abstract fun destroyItem(container: ViewGroup, position: Int, obj: Any)

    open fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {}

    open fun finishUpdate(container: ViewGroup) {}

    abstract fun isViewFromObject(view: View, obj: Any): Boolean

    open fun saveState(): Parcelable? = null

    open fun restoreState(state: Parcelable, loader: ClassLoader) {}

    fun notifyDataSetChanged() {
        // Calls onChanged on each registered observer in turn on the calling thread.
        dataSetObservable.notifyChanged()
    }

    fun registerDataSetObserver(observer: DataSetObserver) {
        dataSetObservable.registerObserver(observer)
    }

    fun unregisterDataSetObserver(observer: DataSetObserver) {
        dataSetObservable.unregisterObserver(observer)
    }

    companion object
}
